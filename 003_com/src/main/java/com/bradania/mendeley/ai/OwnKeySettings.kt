package com.bradania.mendeley.ai

import androidx.compose.runtime.mutableIntStateOf

/**
 * Holds the user's own-key AI configuration behind a reactive [revision].
 */
class OwnKeySettings(
    private val prefs: OwnKeyPrefs,
    private val secrets: OwnKeySecrets,
    private val mainlandSignal: () -> Boolean = { false },
    private val rules: () -> MainlandAIConfig? = { null },
) {
    /**
     * Whether the Mainland rules apply: either the signal says so or the user's override is set.
     *
     * The override is read here on every call, so changing it takes effect at once.
     */
    fun isMainland(): Boolean = mainlandSignal() || prefs.bool(OVERRIDE_KEY)

    /** The Mainland rule set when the Mainland rules apply, otherwise null. */
    fun mainlandConfig(): MainlandAIConfig? = if (isMainland()) rules() else null

    // Compose snapshot state. Every getter reads it through follow(), so any write that calls
    // changed() recomposes the readers.
    private val revisionState = mutableIntStateOf(0)

    /** Read-observed reactively by Compose; bumped on every write. */
    val revision: Int
        get() = revisionState.intValue

    private fun changed() {
        revisionState.intValue = revisionState.intValue + 1
    }

    /** Makes the enclosing composable read this revision and recompose when it changes. */
    private fun follow(): Int = revision

    var preferredEngine: AIEngine
        get() {
            // Reading revision here subscribes the caller, even though the value itself comes from
            // the prefs.
            follow()
            return AIEngine.of(prefs.string(ENGINE_KEY))
        }
        set(value) {
            prefs.setString(ENGINE_KEY, value.wire)
            changed()
        }

    /**
     * Whether there is anything to offer.
     *
     * Under the Mainland rules nothing is offered when there is no rule set.
     */
    val isOffered: Boolean
        get() {
            follow()
            return !isMainland() || rules() != null
        }

    /**
     * The providers to offer: the rule set's under the Mainland rules, the bundled presets
     * otherwise.
     */
    fun providers(): List<OwnKeyProvider> =
        if (isMainland()) rules()?.let(MainlandAIRules::providers) ?: emptyList()
        else OwnKeyProvider.PRESETS

    var providerId: String?
        get() {
            follow()
            return prefs.string(PROVIDER_KEY)
        }
        set(value) {
            // An empty id is stored as null, which clears the choice.
            prefs.setString(PROVIDER_KEY, value?.takeIf(String::isNotEmpty))
            changed()
        }

    fun provider(): OwnKeyProvider? {
        val id = providerId ?: return null
        return providers().firstOrNull { it.id == id }
    }

    /**
     * The chosen model for a provider, falling back to its first preset. A provider with a filing
     * number only takes one of its suggested models.
     */
    fun model(provider: OwnKeyProvider): String {
        follow()
        val chosen = prefs.string(modelKey(provider.id))?.takeIf(String::isNotEmpty)
        // Suppose a provider has a filing number and its suggested models are [a, b]. A stored "c"
        // yields "a". A provider with no suggested models yields "", which configuredEndpoint
        // treats as not configured.
        return if (chosen != null && (provider.filingNumber == null || chosen in provider.suggestedModels)) chosen
        else provider.suggestedModels.firstOrNull().orEmpty()
    }

    fun setModel(model: String, provider: OwnKeyProvider) {
        // The model is trimmed before saving, so surrounding spaces never reach a request.
        prefs.setString(modelKey(provider.id), model.trim())
        changed()
    }

    /** The endpoint the user typed for the custom provider; empty means no override. */
    fun typedUrl(provider: OwnKeyProvider): String {
        follow()
        return prefs.string(typedUrlKey(provider.id)).orEmpty()
    }

    fun setTypedUrl(text: String, provider: OwnKeyProvider) {
        prefs.setString(typedUrlKey(provider.id), text)
        changed()
    }

    /** Where to send requests for a provider. */
    fun baseUrl(provider: OwnKeyProvider): String? {
        // A fixed host wins outright; a typed URL is only used when the provider has none.
        provider.baseUrl?.let { return it }
        // This is reached only when the provider has no fixed baseUrl.
        return OwnKeyProvider.normalizedBaseUrl(typedUrl(provider))
    }

    fun key(provider: OwnKeyProvider): String? =
        secrets.read(provider.id)?.takeIf(String::isNotEmpty)

    fun setKey(key: String?, provider: OwnKeyProvider) {
        // The key is trimmed first, so a whitespace-only key becomes empty, and both OwnKeySecrets
        // implementations treat that as clearing the key.
        secrets.write(provider.id, key?.trim())
        changed()
    }

    /**
     * The resolved endpoint, or null if anything required for a request is missing.
     *
     * A null here makes [activeEngine] fall back to the on-device engine.
     */
    fun configuredEndpoint(): OwnKeyEndpoint? {
        follow()
        // Under the Mainland rules with no rule set, nothing is configured.
        if (!isOffered) return null
        val provider = provider() ?: return null
        val base = baseUrl(provider) ?: return null
        val model = model(provider)
        if (model.isEmpty()) return null
        val key = key(provider)
        // A provider that needs no key still proceeds when no key is stored.
        if (provider.needsKey && key == null) return null
        // The key is attached only if the provider takes one, so a stored key is not sent to a
        // provider that does not take it.
        val endpoint = OwnKeyEndpoint(provider.dialect, base, model, key.takeIf { provider.takesKey }, provider.name)
        // An endpoint the Mainland rules do not permit counts as not configured.
        val mainland = isMainland()
        // The rule set is passed only under the Mainland rules; otherwise permits receives null.
        if (!MainlandAIRules.permits(endpoint, mainland, if (mainland) rules() else null)) return null
        return endpoint
    }

    /**
     * Consent is given per destination; under the Mainland rules the current terms must also
     * have been accepted.
     */
    fun hasConsent(endpoint: OwnKeyEndpoint): Boolean {
        follow()
        // Consent is keyed by localityId, so different endpoints that share a locality share one
        // consent.
        if (!prefs.bool(consentKey(endpoint.localityId))) return false
        return acceptsCurrentTerms()
    }

    /**
     * Whether the accepted terms are the current ones. Off the Mainland there are none to accept.
     */
    fun acceptsCurrentTerms(): Boolean {
        follow()
        if (!isMainland()) return true
        // With no rule set, this compares against "", so it passes only when "" was recorded as
        // the accepted terms.
        return prefs.string(MAINLAND_TERMS_KEY) == rules()?.termsUrl.orEmpty()
    }

    /** Acceptance of terms, recorded without sending a word. */
    fun acceptTerms() {
        if (!isMainland()) return
        prefs.setString(MAINLAND_TERMS_KEY, rules()?.termsUrl.orEmpty())
        changed()
    }

    fun recordConsent(endpoint: OwnKeyEndpoint) {
        prefs.setBool(consentKey(endpoint.localityId), true)
        // The current terms are accepted together with the consent.
        if (isMainland()) prefs.setString(MAINLAND_TERMS_KEY, rules()?.termsUrl.orEmpty())
        changed()
    }

    fun revokeConsent(endpoint: OwnKeyEndpoint) {
        prefs.setBool(consentKey(endpoint.localityId), false)
        changed()
    }

    /**
     * The endpoint that will actually be used, if every condition holds.
     *
     * The preference alone is not enough: the endpoint has to be fully configured *and* consented to
     * for that destination.
     */
    fun readyEndpoint(): OwnKeyEndpoint? {
        // The preference is checked first, so configuration and consent are consulted only when
        // OWN_KEY is chosen.
        if (preferredEngine != AIEngine.OWN_KEY) return null
        val endpoint = configuredEndpoint() ?: return null
        return if (hasConsent(endpoint)) endpoint else null
    }

    fun activeEngine(): AIEngine = if (readyEndpoint() != null) AIEngine.OWN_KEY else AIEngine.THIS_DEVICE

    fun isApproved(paper: String, host: String): Boolean =
        approvalId(paper, host) in approvals()

    fun approve(paper: String, host: String) {
        val id = approvalId(paper, host)
        // Approving an id again moves it to the end instead of duplicating it. With 500 ids
        // already kept, a new id drops the oldest one.
        val kept = (approvals().filterNot { it == id } + id).takeLast(APPROVAL_MEMORY)
        prefs.setString(APPROVED_PAPERS_KEY, kept.joinToString("\n"))
        changed()
    }

    // Blank entries are dropped, and a missing pref reads as no approvals.
    private fun approvals(): List<String> =
        prefs.string(APPROVED_PAPERS_KEY)?.split('\n')?.filter(String::isNotEmpty).orEmpty()

    // An approval is specific to a host and paper pair. The same paper sent to another host needs
    // a new approval.
    private fun approvalId(paper: String, host: String): String = "$host|$paper"

    companion object {
        const val ENGINE_KEY = "bradania.ai.engine"
        const val PROVIDER_KEY = "bradania.ai.ownKey.provider"
        const val APPROVED_PAPERS_KEY = "bradania.ai.ownKey.approvedPapers"
        /** The terms URL last accepted under the Mainland rules. */
        const val MAINLAND_TERMS_KEY = "bradania.ai.ownKey.mainlandTermsAccepted"

        /** The user's override; see [isMainland]. */
        const val OVERRIDE_KEY = "bradania.aiMainland"

        fun modelKey(providerId: String): String = "bradania.ai.ownKey.model.$providerId"

        fun typedUrlKey(providerId: String): String = "bradania.ai.ownKey.url.$providerId"

        fun consentKey(localityId: String): String = "bradania.inference.consent.$localityId"

        /** Approvals kept before the oldest is forgotten in favour of the newest. */
        const val APPROVAL_MEMORY = 500
    }
}

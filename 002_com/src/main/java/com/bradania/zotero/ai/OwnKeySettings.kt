package com.bradania.zotero.ai

import com.bradania.mendeley.ai.AIEngine
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.mendeley.ai.MainlandAIConfig
import com.bradania.mendeley.ai.MainlandAIRules
import com.bradania.mendeley.ai.OwnKeyEndpoint
import com.bradania.mendeley.ai.OwnKeyPrefs
import com.bradania.mendeley.ai.OwnKeyProvider

/**
 * Own-key AI settings kept in preferences and secrets.
 * Reads call follow() so observers pick up writes through [revision]; a plain preference write isn't observable.
 */
class OwnKeySettings(
    private val prefs: OwnKeyPrefs,
    private val secrets: OwnKeySecrets,
    private val mainlandSignal: () -> Boolean = { false },
    private val rules: () -> MainlandAIConfig? = { null },
) {
    var revision by singletonIntStateOf(0)
        private set

    // Every write bumps revision, so any getter that called follow() recomposes.
    private fun changed() { revision += 1 }
    private fun follow() = revision

    // Region signal, or the testing override stored under OVERRIDE_KEY.
    val isMainland: Boolean get() = mainlandSignal() || prefs.bool(OVERRIDE_KEY)

    fun mainlandConfig(): MainlandAIConfig? = if (isMainland) rules() else null

    var preferredEngine: AIEngine
        get() {
            follow()
            return AIEngine.of(prefs.string(ENGINE_KEY))
        }
        set(value) {
            // Read before the write, so analytics fires only on an actual change while observers
            // are still notified.
            val before = AIEngine.of(prefs.string(ENGINE_KEY))
            prefs.setString(ENGINE_KEY, value.wire)
            changed()
            if (value != before) Analytics.settingChanged(Analytics.Setting.AI_ENGINE, value.analyticsWire)
        }

    // False only on mainland without a ruleset.
    val isOffered: Boolean
        get() {
            follow()
            return !isMainland || rules() != null
        }

    fun providers(): List<OwnKeyProvider> = when {
        // On mainland, no ruleset means no providers at all.
        isMainland -> rules()?.let(MainlandAIRules::providers).orEmpty()
        else -> OwnKeyProvider.PRESETS
    }

    var providerId: String?
        get() {
            follow()
            return prefs.string(PROVIDER_KEY)
        }
        set(value) {
            // An empty string is stored as null, so a cleared provider reads back as null rather
            // than "".
            prefs.setString(PROVIDER_KEY, value?.ifEmpty { null })
            changed()
        }

    fun provider(): OwnKeyProvider? = providerId?.let { id -> providers().firstOrNull { it.id == id } }

    fun model(provider: OwnKeyProvider): String {
        follow()
        val stored = prefs.string(modelKey(provider.id))?.takeIf { it.isNotEmpty() }
        // Write the successor of a retired model back on read, so the migration settles once.
        val migrated = stored?.let { provider.retiredModels[it] }?.also { prefs.setString(modelKey(provider.id), it) }
        val chosen = migrated ?: stored
        // A filed provider only accepts models from its suggested list.
        if (chosen != null && (provider.filingNumber == null || chosen in provider.suggestedModels)) return chosen
        // An empty result means no model at all, which configuredEndpoint treats as not
        // configured.
        return provider.suggestedModels.firstOrNull().orEmpty()
    }

    fun setModel(model: String, provider: OwnKeyProvider) {
        prefs.setString(modelKey(provider.id), model.trim())
        changed()
    }

    fun typedUrl(provider: OwnKeyProvider): String {
        follow()
        return prefs.string(typedUrlKey(provider.id)).orEmpty()
    }

    fun setTypedUrl(text: String, provider: OwnKeyProvider) {
        prefs.setString(typedUrlKey(provider.id), text)
        changed()
    }

    fun baseUrl(provider: OwnKeyProvider): String? =
        provider.baseUrl ?: OwnKeyProvider.normalizedBaseUrl(typedUrl(provider))

    fun key(provider: OwnKeyProvider): String? = secrets.read(provider.id)?.takeIf { it.isNotEmpty() }

    fun setKey(key: String?, provider: OwnKeyProvider) {
        // A null key stays null; only present keys are trimmed before storing.
        secrets.write(provider.id, key?.trim())
        changed()
    }

    /* Endpoint gate */

    /** The fully configured endpoint, or null when something is missing or the mainland rules refuse it. */
    fun configuredEndpoint(): OwnKeyEndpoint? {
        follow()
        if (!isOffered) return null
        val provider = provider() ?: return null
        val base = baseUrl(provider) ?: return null
        val model = model(provider)
        if (model.isEmpty()) return null
        val resolvedKey = key(provider)
        // A provider that needs a key is refused without one; one that doesn't need it may go on
        // with a null key.
        if (provider.needsKey && resolvedKey == null) return null
        // The key is passed only when the provider takes one, even if a key is stored for it.
        val endpoint = endpoint(provider, base, model, key = resolvedKey.takeIf { provider.takesKey })
        // Final check against the mainland rules.
        val mainland = isMainland
        // Runs after the endpoint is fully built, so the rules see the resolved base URL, model
        // and key.
        if (!MainlandAIRules.permits(endpoint, mainland, if (mainland) rules() else null)) return null
        return endpoint
    }

    /* Consent */

    fun hasConsent(endpoint: OwnKeyEndpoint): Boolean {
        follow()
        if (!prefs.bool(consentKey(endpoint.localityId))) return false
        // Mainland also needs the current terms accepted.
        return acceptsCurrentTerms()
    }

    /** Always true off mainland; on mainland the accepted terms URL must match the current one. */
    fun acceptsCurrentTerms(): Boolean {
        follow()
        // With no ruleset the expected terms URL is empty, so a stored empty string counts as
        // accepted.
        if (isMainland && prefs.string(MAINLAND_TERMS_KEY) != (rules()?.termsUrl ?: "")) return false
        return true
    }

    /** Accept the current terms (no-op off mainland). */
    fun acceptTerms() {
        if (!isMainland) return
        prefs.setString(MAINLAND_TERMS_KEY, rules()?.termsUrl ?: "")
        changed()
    }

    fun recordConsent(endpoint: OwnKeyEndpoint) {
        prefs.setBool(consentKey(endpoint.localityId), true)
        // Recording consent also accepts the current terms, so hasConsent passes right after
        // without a separate acceptTerms call.
        if (isMainland) prefs.setString(MAINLAND_TERMS_KEY, rules()?.termsUrl ?: "")
        changed()
    }

    fun revokeConsent(endpoint: OwnKeyEndpoint) {
        prefs.setBool(consentKey(endpoint.localityId), false)
        changed()
    }

    /* Routing meter */

    /** Where a paper goes right now, or null: selected, configured and consented. */
    fun readyEndpoint(): OwnKeyEndpoint? {
        // The engine check comes first, so nothing else is read when own-key isn't selected.
        if (preferredEngine != AIEngine.OWN_KEY) return null
        val endpoint = configuredEndpoint() ?: return null
        return endpoint.takeIf(::hasConsent)
    }

    /** Engine actually serving a request: OWN_KEY when readyEndpoint() exists, else THIS_DEVICE. */
    fun activeEngine(): AIEngine = if (readyEndpoint() != null) AIEngine.OWN_KEY else AIEngine.THIS_DEVICE

    /* Routine-state offer */

    /** The selected own-key provider if it has consent, without checking for a stored key. */
    fun providerInUse(): OwnKeyProvider? {
        if (preferredEngine != AIEngine.OWN_KEY || !isOffered) return null
        val provider = provider() ?: return null
        val base = baseUrl(provider) ?: return null
        // The key is left null, so consent is checked without needing a stored key; consentKey
        // uses only localityId, so this assumes localityId doesn't depend on the key.
        return provider.takeIf { hasConsent(endpoint(provider, base, model(provider), key = null)) }
    }

    private fun endpoint(provider: OwnKeyProvider, base: String, model: String, key: String?): OwnKeyEndpoint =
        OwnKeyEndpoint(
            dialect = provider.dialect,
            baseUrl = base,
            model = model,
            key = key,
            providerName = provider.name,
        )

    /* Per-paper approval */

    fun isApproved(paper: String, host: String): Boolean = approvalId(paper, host) in approvals()

    /** Remembers a paper-to-host approval; only the most recent APPROVAL_MEMORY are kept. */
    fun approve(paper: String, host: String) {
        val id = approvalId(paper, host)
        // Re-approving moves the id to the end, so takeLast keeps recently used pairs; with 501
        // distinct ids the oldest one is dropped.
        val recent = (approvals().filterNot { it == id } + id).takeLast(APPROVAL_MEMORY)
        prefs.setString(APPROVED_PAPERS_KEY, recent.joinToString("\n"))
        changed()
    }

    // Newline-joined ids in one preference.
    private fun approvals(): List<String> =
        prefs.string(APPROVED_PAPERS_KEY)?.split('\n').orEmpty().filter { it.isNotEmpty() }

    // Host in the id, so an approval is per destination.
    private fun approvalId(paper: String, host: String): String = "$host|$paper"

    companion object {
        const val ENGINE_KEY = "bradania.ai.engine"
        const val PROVIDER_KEY = "bradania.ai.ownKey.provider"
        const val APPROVED_PAPERS_KEY = "bradania.ai.ownKey.approvedPapers"
        const val MAINLAND_TERMS_KEY = "bradania.ai.ownKey.mainlandTermsAccepted"
        // Testing override; see [isMainland].
        const val OVERRIDE_KEY = "bradania.aiMainland"
        const val APPROVAL_MEMORY = 500

        fun modelKey(providerId: String): String = "bradania.ai.ownKey.model.$providerId"

        fun typedUrlKey(providerId: String): String = "bradania.ai.ownKey.url.$providerId"

        fun consentKey(localityId: String): String = "bradania.inference.consent.$localityId"
    }
}

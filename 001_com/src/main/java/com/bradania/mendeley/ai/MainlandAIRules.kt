package com.bradania.mendeley.ai

import java.net.URI
import java.text.Normalizer
import java.util.Locale

/**
 * The pure policy half of mainland-China routing: who counts as mainland, whether the
 * distributed model index may be consulted, which endpoints it permits, and which text must
 * be withheld. [permits] returns a verdict instead of throwing; the caller decides what a
 * refusal means.
 */
object MainlandAIRules {

    /** True when any region is CN, or when [override] is set. */
    fun isMainland(regions: Collection<String?>, override: Boolean = false): Boolean {
        if (override) return true
        return regions.any { it?.trim()?.uppercase(Locale.ROOT) == "CN" }
    }

    /**
     * The cached index, or null when it must not be consulted: the kill-switch is off, there are
     * no models, it has no receipt time, it is older than its own max-age, or it carries a future
     * timestamp.
     */
    fun config(config: MainlandAIConfig?, receivedAtMillis: Long?, nowMillis: Long = System.currentTimeMillis()): MainlandAIConfig? {
        val c = config ?: return null
        if (!c.enabled || c.models.isEmpty()) return null
        // Zero or a negative time counts the same as no receipt.
        val received = receivedAtMillis?.takeIf { it > 0 } ?: return null
        // A receipt time later than now points to a changed clock, so the index is refused rather
        // than trusted for longer than its max-age.
        if (nowMillis < received) return null
        // Max-age is in days; 7 days allows 604,800,000 ms since receipt.
        if (nowMillis - received > c.maxAgeDays * 86_400_000L) return null
        return c
    }

    /** The index's models as providers, carrying each one's service and filing details. */
    fun providers(config: MainlandAIConfig): List<OwnKeyProvider> = config.models.map { m ->
        OwnKeyProvider(
            id = "cn:${OwnKeyEndpoint.hostOf(m.baseUrl)}${pathOf(m.baseUrl)}",
            label = m.provider,
            dialect = m.dialect,
            baseUrl = m.baseUrl,
            models = m.models,
            modelsKey = null,
            sendsDataToService = m.service,
            predefinedFiler = m.filing,
        )
    }

    /**
     * Whether a call to [endpoint] is permitted: always outside the mainland, otherwise only when
     * the index lists its base URL, dialect and model.
     */
    fun permits(endpoint: OwnKeyEndpoint, mainland: Boolean, config: MainlandAIConfig?): Boolean {
        // Outside the mainland the index plays no part, so even a null config permits.
        if (!mainland) return true
        if (config == null) return false
        return entry(endpoint, config) != null
    }

    private fun entry(endpoint: OwnKeyEndpoint, config: MainlandAIConfig): MainlandAIConfig.Model? =
        config.models.firstOrNull { m ->
            m.baseUrl == endpoint.baseUrl &&
                m.dialect == endpoint.dialect &&
                m.models.contains(endpoint.model)
        }

    /**
     * Whether [text] must not be sent to a China-hosted model: any blocked term present, folded
     * so it cannot be dodged by width or case.
     */
    fun withholds(text: String, config: MainlandAIConfig?): Boolean {
        val terms = config?.blockedTerms.orEmpty()
        if (terms.isEmpty()) return false
        val folded = fold(text)
        // Each term is folded too, so a term written in full-width or upper case still matches.
        return terms.any { folded.contains(fold(it)) }
    }

    /** NFKC then lower-case, so width forms, compatibility forms, and case all collapse to one
     *  form before the substring test. */
    private fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKC).lowercase(Locale.ROOT)

    /** The raw path of [url], or empty when it has none or does not parse; it keeps apart providers sharing one host. */
    private fun pathOf(url: String): String =
        runCatching { URI(url).rawPath ?: "" }.getOrDefault("")
}

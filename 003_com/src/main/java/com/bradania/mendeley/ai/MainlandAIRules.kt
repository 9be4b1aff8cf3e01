package com.bradania.mendeley.ai

import java.net.URI
import java.text.Normalizer
import java.util.Locale

/**
 * Holds no state; every rule reads only its arguments, so results depend on the caller's config,
 * receive time and clock.
 */
object MainlandAIRules {

    private const val DAY_MILLIS = 24L * 60 * 60 * 1000

    /** True when the override is on or any of the region codes is China. */
    fun isMainland(regions: Collection<String>, override: Boolean = false): Boolean =
        override || regions.any { it?.trim()?.uppercase() == "CN" }

    /**
     * The config to actually route by, or null if it is missing, disabled, empty,
     * has no receive time, is future-dated beyond now, or is older than its freshness window.
     */
    fun config(config: MainlandAIConfig?, receivedAtMillis: Long?, nowMillis: Long = System.currentTimeMillis()): MainlandAIConfig? {
        if (config == null || !config.enabled || config.models.isEmpty()) return null
        // A receive time of zero or below counts as missing, so an unset timestamp never makes a
        // config fresh.
        val received = receivedAtMillis?.takeIf { it > 0 } ?: return null
        if (nowMillis < received) return null
        // With maxAgeDays 7 the window is 604,800,000 ms; a config received exactly that long ago
        // still passes, one millisecond later it does not.
        if (nowMillis - received > config.maxAgeDays * DAY_MILLIS) return null
        return config
    }

    /**
     * The mainland BYOK providers a config resolves to, one per entry. Label and models
     * come from the config entry itself.
     */
    fun providers(config: MainlandAIConfig): List<OwnKeyProvider> =
        config.models.map { m ->
            OwnKeyProvider(
                id = "cn:" + OwnKeyEndpoint.hostOf(m.baseUrl) + pathOf(m.baseUrl),
                label = m.provider,
                dialect = m.dialect,
                baseUrl = m.baseUrl,
                models = m.models,
                billingNote = null,
                service = m.service,
                filing = m.filing,
            )
        }

    /** Outside mainland nothing differs; inside it, only endpoints listed in the config pass. */
    fun permits(endpoint: OwnKeyEndpoint, mainland: Boolean, config: MainlandAIConfig?): Boolean {
        if (!mainland) return true
        // A missing config inside mainland blocks every endpoint rather than allowing all.
        return entry(endpoint, config ?: return false) != null
    }

    /**
     * The config entry backing an endpoint: same base URL, same dialect, and the
     * endpoint's model among the entry's models.
     */
    private fun entry(endpoint: OwnKeyEndpoint, config: MainlandAIConfig): MainlandAIConfig.Model? =
        config.models.firstOrNull {
            // Base URLs compare as exact strings, so a trailing slash or case difference makes an
            // endpoint miss its entry.
            it.baseUrl == endpoint.baseUrl &&
                it.dialect == endpoint.dialect &&
                endpoint.model in it.models
        }

    /**
     * True when the outbound text contains any of the config's blocked terms. Both sides
     * are NFKC-folded and case-folded, so fullwidth or styled look-alikes do not slip past.
     */
    fun withholds(text: String, config: MainlandAIConfig?): Boolean {
        val terms = config?.blockedTerms ?: return false
        if (terms.isEmpty()) return false
        val folded = text.fold()
        // Terms are folded on every call; an empty term after folding matches any text.
        return terms.any { folded.contains(it.fold()) }
    }

    private fun String.fold(): String =
        Normalizer.normalize(this, Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)

    /**
     * An unparsable URL adds no path to the provider id instead of throwing.
     */
    private fun pathOf(url: String): String =
        runCatching { URI(url).rawPath.orEmpty() }.getOrDefault("")
}

package com.bradania.mendeley.ai

import java.net.URI
import java.util.Locale

/**
 * A service the user can bring their own key for: how to reach it, how it answers and which
 * models to suggest.
 *
 * @param baseUrl The service's fixed root; null when the user types the address.
 * @param models Suggested models, in the order they are offered.
 * @param service The registered service name of a mainland entry, null elsewhere.
 * @param filing The filing number of a mainland entry, null elsewhere.
 * @param keyPage Where the service hands out keys; null when it has no such page.
 * @param retiredModels Retired model names, each to its successor.
 * @param keyPrefix How the service's keys begin; null when they have no fixed shape.
 */
data class OwnKeyProvider(
    val id: String,
    val label: String,
    val dialect: Dialect,
    val baseUrl: String?,
    val models: List<String>,
    val billingNote: String?,
    val service: String? = null,
    val filing: String? = null,
    val keyPage: String? = null,
    val retiredModels: Map<String, String> = emptyMap(),
    val keyPrefix: String? = null,
) {
    /** The product headline shown with the model. */
    val name: String get() = label

    val suggestedModels: List<String> get() = models

    /** A provider with a filing number only takes one of its suggested models. */
    val filingNumber: String? get() = filing

    /** The user types the address when the provider has no fixed one. */
    val takesTypedUrl: Boolean get() = baseUrl == null

    /** Every provider accepts a key. */
    val takesKey: Boolean get() = true

    /** A fixed host needs a key; a typed server (a local one, say) may not authenticate. */
    val needsKey: Boolean get() = baseUrl != null

    /** Whether [key] looks like a key of this service: one word, with the service's prefix if it has one. */
    fun accepts(key: String): Boolean =
        key.isNotBlank() && key.none { it.isWhitespace() } && (keyPrefix == null || key.startsWith(keyPrefix))

    /** The response structure and headers a service speaks. */
    enum class Dialect(val wire: String) {
        OPEN_AI("openai"),
        ANTHROPIC("anthropic");

        companion object {
            /** The dialect named by [wire]; null when unknown. */
            fun of(wire: String?): Dialect? {
                val value = wire?.trim()?.lowercase() ?: return null
                return entries.firstOrNull { it.wire == value || it.name.lowercase() == value }
            }
        }
    }

    companion object {
        const val CUSTOM_ID = "custom"

        /** The providers offered outside mainland. */
        val PRESETS: List<OwnKeyProvider> = listOf(
            OwnKeyProvider("openai", "OpenAI", Dialect.OPEN_AI, "https://api.openai.com/v1", emptyList(), null,
                keyPage = "https://platform.openai.com/api-keys", keyPrefix = "sk-"),
            OwnKeyProvider("anthropic", "Anthropic", Dialect.ANTHROPIC, "https://api.anthropic.com/v1", emptyList(), null,
                keyPage = "https://console.anthropic.com/settings/keys", keyPrefix = "sk-ant-"),
            OwnKeyProvider(CUSTOM_ID, "Custom", Dialect.OPEN_AI, null, emptyList(), null),
        )

        /** The service suggested first. Only the list offered outside mainland stands here, so it is its first entry. */
        @Suppress("UNUSED_PARAMETER")
        fun recommended(regions: Collection<String>, language: Locale): OwnKeyProvider = PRESETS.first()

        /** [providers] with [recommended] first, the others in their own order. */
        fun pickerOrder(providers: List<OwnKeyProvider>, recommended: OwnKeyProvider): List<OwnKeyProvider> =
            providers.sortedBy { if (it.id == recommended.id) 0 else 1 }

        /**
         * The root a typed address describes: an http or https URL with a host, without query,
         * fragment or trailing slash. Null when the text cannot describe a service.
         */
        fun normalizedBaseUrl(text: String): String? {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return null
            val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase() ?: return null
            if (scheme != "http" && scheme != "https") return null
            if (uri.host.isNullOrEmpty() || uri.rawQuery != null || uri.rawFragment != null) return null
            val path = uri.rawPath.orEmpty().trimEnd('/')
            return "$scheme://${uri.rawAuthority}$path"
        }
    }
}

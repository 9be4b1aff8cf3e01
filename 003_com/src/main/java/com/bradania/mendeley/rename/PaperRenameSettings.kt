/*
 * Holds the three rename options and converts them to and from a flat key-value map. load starts
 * from the locale's defaults and overrides only entries of the right type.
 */
package com.bradania.mendeley.rename

import java.util.Locale

/** Stored under the `bradania.rename.*` keys. */
data class PaperRenameSettings(
    val template: String,
    val networkLookup: Boolean,
    val asciiOnly: Boolean,
) {
    /**
     * The keys and value types match what load reads back, so a map from toMap round-trips.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        TEMPLATE_KEY to template,
        NETWORK_LOOKUP_KEY to networkLookup,
        ASCII_ONLY_KEY to asciiOnly,
    )

    companion object {
        const val TEMPLATE_KEY = "bradania.rename.template"
        const val NETWORK_LOOKUP_KEY = "bradania.rename.networkLookup"
        const val ASCII_ONLY_KEY = "bradania.rename.asciiOnly"

        fun default(locale: Locale = Locale.getDefault()): PaperRenameSettings =
            PaperRenameSettings(
                template = PaperFilenameDefaults.template(locale),
                networkLookup = true,
                asciiOnly = false,
            )

        // A null map gives the defaults. A missing, non-String or blank template falls back to the
        // default. A non-Boolean flag, such as the String "true", also falls back.
        fun load(values: Map<String, Any?>?, locale: Locale = Locale.getDefault()): PaperRenameSettings {
            val defaults = default(locale)
            if (values == null) return defaults
            return defaults.copy(
                template = (values[TEMPLATE_KEY] as? String).orEmpty().ifBlank { defaults.template },
                networkLookup = values[NETWORK_LOOKUP_KEY] as? Boolean ?: defaults.networkLookup,
                asciiOnly = values[ASCII_ONLY_KEY] as? Boolean ?: defaults.asciiOnly,
            )
        }
    }
}

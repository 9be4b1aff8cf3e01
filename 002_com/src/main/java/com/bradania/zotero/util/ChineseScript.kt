package com.bradania.zotero.util

import java.util.Locale

/** Simplified or traditional Chinese script, derived from a locale. */
enum class ChineseScript {
    HANS,
    HANT,
    ;

    companion object {
        /**
         * Returns null for non-Chinese locales. Otherwise the script subtag decides; without one,
         * traditional-script regions read as [HANT] and every other region as [HANS].
         */
        fun of(locale: Locale): ChineseScript? {
            // Language and script are compared ignoring case.
            if (!locale.language.equals("zh", ignoreCase = true)) return null
            // The script subtag is authoritative; the region is a fallback.
            if (locale.script.equals("Hant", ignoreCase = true)) return HANT
            if (locale.script.equals("Hans", ignoreCase = true)) return HANS
            // With no script subtag, zh-TW, zh-HK and zh-MO give HANT; zh-CN, zh-SG or a missing
            // region give HANS.
            return if (locale.country.uppercase() in TRADITIONAL_REGIONS) HANT else HANS
        }

        private val TRADITIONAL_REGIONS = setOf("TW", "HK", "MO")
    }
}

package com.bradania.desktop.ocr

import com.bradania.zotero.pdf.ocr.OcrScript
import java.util.Locale

/**
 * Picks one reader per script for the languages the user reads: one for
 * Latin-script text and one for CJK text.
 */
data class OcrLanguagePlan(
    val latin: OcrLanguage?,
    val cjk: OcrLanguage?,
    val start: OcrScript,
    /** Wanted languages with no installed reader at all. */
    val missing: List<Locale>,
) {
    val usable: Boolean get() = latin != null || cjk != null

    /**
     * Every script other than JAPANESE uses the Latin reader.
     */
    fun engineFor(script: OcrScript): OcrLanguage? =
        if (script == OcrScript.JAPANESE) cjk else latin

    companion object {
        private val CJK = setOf("ja", "zh", "ko")
        private val CJK_FALLBACK = listOf("ja", "zh", "ko")

        fun isCjk(locale: Locale): Boolean = locale.language in CJK

        fun choose(wanted: List<Locale>, installed: List<OcrLanguage>): OcrLanguagePlan {
            val languages = wanted.distinctBy { key(it) }
            val matches = languages.associateWith { match(it, installed) }
            val missing = languages.filter { matches[it] == null }

            // Latin reader falls back from the first wanted non-CJK match to English, then to any
            // installed non-CJK engine, so a plan can have one even when the user listed only CJK
            // languages.
            val latin = languages.filterNot(::isCjk).firstNotNullOfOrNull { matches[it] }
                ?: match(Locale.ENGLISH, installed)
                ?: installed.firstOrNull { !isCjk(Locale.forLanguageTag(it.tag)) }

            // Without a wanted CJK match, tries installed engines in ja, zh, ko order; with none
            // installed this stays null.
            val cjk = languages.filter(::isCjk).firstNotNullOfOrNull { matches[it] }
                ?: CJK_FALLBACK.firstNotNullOfOrNull { lang ->
                    installed.firstOrNull { Locale.forLanguageTag(it.tag).language == lang }
                }

            val firstInstalled = languages.firstOrNull { matches[it] != null }
            val start = when {
                // With no Latin reader, recognition starts on the CJK side even if cjk is also
                // null.
                latin == null -> OcrScript.JAPANESE
                firstInstalled != null && isCjk(firstInstalled) -> OcrScript.JAPANESE
                else -> OcrScript.LATIN
            }
            return OcrLanguagePlan(latin, cjk, start, missing)
        }

        /**
         * Find the installed recognizer for [locale]. Same language is the
         * hard requirement; within that, prefer an exact tag, then the
         * same country, then any of the language's engines.
         */
        fun match(locale: Locale, installed: List<OcrLanguage>): OcrLanguage? {
            val script = chineseScript(locale)
            val candidates = installed.filter { lang ->
                val tag = Locale.forLanguageTag(lang.tag)
                tag.language == locale.language &&
                    (locale.language != "zh" || chineseScript(tag) == script)
            }
            return candidates.firstOrNull { it.tag.equals(locale.toLanguageTag(), ignoreCase = true) }
                ?: candidates.firstOrNull {
                    // Country match needs a non-empty country, otherwise a bare "fr" would match
                    // every countryless candidate here instead of falling through.
                    Locale.forLanguageTag(it.tag).country == locale.country && locale.country.isNotEmpty()
                }
                ?: candidates.firstOrNull()
        }

        /**
         * "Hant" or "Hans" for Chinese locales, null otherwise. Without an
         * explicit script, TW/HK/MO mean Traditional and the rest Simplified.
         */
        private fun chineseScript(locale: Locale): String? {
            if (locale.language != "zh") return null
            return locale.script.ifEmpty { if (locale.country in setOf("TW", "HK", "MO")) "Hant" else "Hans" }
        }

        /**
         * Dedupe key is language plus Chinese script, so zh-TW and zh-HK collapse to one entry
         * (both Hant), while zh-CN and zh-TW stay separate, and en-US and en-GB collapse.
         */
        private fun key(locale: Locale): String = "${locale.language}-${chineseScript(locale) ?: ""}"
    }
}

package com.bradania.zotero.course

import java.util.Locale

/**
 * The bundled course: eleven papers, one per field. The order of [ids] is the
 * browse order.
 */
object CourseCatalog {
    /** Locale used when no better lesson locale is available. */
    const val FALLBACK_LOCALE = "en"

    /** The bundled order of lesson ids. */
    val ids: List<String> = listOf(
        "cs-chatgpt-jokes",
        "math-fair-coins",
        "chem-cold-brew",
        "eng-escooter-lca",
        "bio-cats-names",
        "med-pokemon-go-steps",
        "psy-video-notes-phone",
        "econ-hybrid-working",
        "soc-share-intent-twitter",
        "hum-bouba-kiki",
        "ja-yamamomo-seed-dispersal",
    )

    /** Locales a lesson ships in. */
    val locales: List<String> = listOf(
        "ar", "da", "de", "en", "es", "fr", "hi", "id", "it", "ja", "ko",
        "nb", "nl", "pl", "pt-BR", "pt-PT", "ru", "sv", "tr", "zh-Hans", "zh-Hant",
    )

    /** The file name of a lesson in the given locale. */
    fun lessonFileName(locale: String): String = "lesson.$locale.json"

    /** The locales to try for [code], in order: the trimmed code itself (if
     *  not blank), then the fallback locale. */
    fun localeCandidates(code: String): List<String> {
        // A blank or whitespace-only code yields only the fallback, so the result always has one
        // or two entries.
        val trimmed = code.trim()
        val out = ArrayList<String>(2)
        if (trimmed.isNotEmpty()) out += trimmed
        // The check stops "en" from being listed twice when the trimmed code is already "en".
        if (FALLBACK_LOCALE !in out) out += FALLBACK_LOCALE
        return out
    }

    /** Map the device locale onto one of the lesson locales.  Traditional Chinese
     *  is chosen by script, else by region; everything else falls back to the
     *  language code when it is a lesson locale and finally to `en`. */
    fun lessonLocale(locale: Locale): String {
        // Region and language are case-normalised so that comparisons against the lesson locale
        // list match.
        val language = locale.language.lowercase()
        val region = locale.country.uppercase()
        return when (language) {
            "zh" -> when {
                // Script outranks region, so "zh-Hant-CN" maps to zh-Hant and "zh-Hans-TW" maps to
                // zh-Hans.
                locale.script.equals("Hant", ignoreCase = true) -> "zh-Hant"
                locale.script.equals("Hans", ignoreCase = true) -> "zh-Hans"
                // With no script, these regions choose Traditional; any other region, or none,
                // chooses Simplified.
                region in setOf("TW", "HK", "MO") -> "zh-Hant"
                else -> "zh-Hans"
            }
            "pt" -> if (region == "PT") "pt-PT" else "pt-BR"
            "no", "nb", "nn" -> "nb"
            "in" -> "id" // legacy Java code for Indonesian
            "id" -> "id"
            else -> if (language in locales) language else FALLBACK_LOCALE
        }
    }
}

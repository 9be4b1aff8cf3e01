/*
 * Chooses a filename template for a locale: right-to-left locales get the hyphenated pattern,
 * Japanese and Chinese get full-width parentheses, and all others get half-width parentheses.
 */
package com.bradania.mendeley.rename

import java.util.Locale

object PaperFilenameDefaults {
    const val HYPHENATED = "{{author}} - {{year}} - {{title}}"
    const val HALF_WIDTH_PARENS = "{{author}} ({{year}}) {{title}}"
    const val FULL_WIDTH_PARENS = "{{author}}（{{year}}）{{title}}"
    private val RTL_SCRIPTS = setOf("Arab", "Hebr", "Thaa", "Nkoo", "Syrc", "Samr", "Mand", "Adlm", "Rohg")
    private val RTL_LANGUAGES = setOf("ar", "he", "iw", "fa", "ur", "ps", "sd", "ug", "yi", "ji", "dv", "ckb", "syr", "arc", "nqo")

    fun template(locale: Locale): String =
        when {
            // The right-to-left test runs first, so it takes precedence over the language checks.
            isRightToLeft(locale) -> HYPHENATED
            locale.language == "ja" || locale.language == "zh" -> FULL_WIDTH_PARENS
            else -> HALF_WIDTH_PARENS
        }

    fun isRightToLeft(locale: Locale): Boolean =
        if (locale.script.isNotEmpty()) {
            locale.script in RTL_SCRIPTS
        } else {
            locale.language in RTL_LANGUAGES
        }
}

package com.bradania.desktop.handwriting

import java.util.Locale

/**
 * Maps language codes to Windows primary language ids and back.
 */
object WindowsLanguages {

        /** Lower-case language code -> Windows primary language id. */
        private val byCode: Map<String, Int> = mapOf(
            "ar" to 0x01,      // Arabic
            "bg" to 0x02,      // Bulgarian
            "ca" to 0x03,      // Catalan
            "zh" to 0x04,      // Chinese
            "cs" to 0x05,      // Czech
            "da" to 0x06,      // Danish
            "de" to 0x07,      // German
            "el" to 0x08,      // Greek
            "en" to 0x09,      // English
            "es" to 0x0A,      // Spanish
            "fi" to 0x0B,      // Finnish
            "fr" to 0x0C,      // French
            "he" to 0x0D,      // Hebrew
            "hu" to 0x0E,      // Hungarian
            "is" to 0x0F,      // Icelandic
            "it" to 0x10,      // Italian
            "ja" to 0x11,      // Japanese
            "ko" to 0x12,      // Korean
            "nl" to 0x13,      // Dutch
            "nb" to 0x14,      // Norwegian Bokmål
            "no" to 0x14,      // Norwegian
            "nn" to 0x14,      // Norwegian Nynorsk
            "pl" to 0x15,      // Polish
            "pt" to 0x16,      // Portuguese
            "ro" to 0x18,      // Romanian
            "ru" to 0x19,      // Russian
            "hr" to 0x1A,      // Croatian
            "sr" to 0x1A,      // Serbian
            "bs" to 0x1A,      // Bosnian
            "sk" to 0x1B,      // Slovak
            "sq" to 0x1C,      // Albanian
            "sv" to 0x1D,      // Swedish
            "th" to 0x1E,      // Thai
            "tr" to 0x1F,      // Turkish
            "ur" to 0x20,      // Urdu
            "id" to 0x21,      // Indonesian
            "uk" to 0x22,      // Ukrainian
            "be" to 0x23,      // Belarusian
            "sl" to 0x24,      // Slovenian
            "et" to 0x25,      // Estonian
            "lv" to 0x26,      // Latvian
            "lt" to 0x27,      // Lithuanian
            "fa" to 0x29,      // Persian
            "vi" to 0x2A,      // Vietnamese
            "hy" to 0x2B,      // Armenian
            "az" to 0x2C,      // Azerbaijani
            "eu" to 0x2D,      // Basque
            "mk" to 0x2F,      // Macedonian
            "af" to 0x36,      // Afrikaans
            "ka" to 0x37,      // Georgian
            "hi" to 0x39,      // Hindi
            "ms" to 0x3E,      // Malay
            "kk" to 0x3F,      // Kazakh
            "sw" to 0x41,      // Kiswahili
            "bn" to 0x45,      // Bengali
            "pa" to 0x46,      // Punjabi
            "gu" to 0x47,      // Gujarati
            "ta" to 0x49,      // Tamil
            "te" to 0x4A,      // Telugu
            "kn" to 0x4B,      // Kannada
            "ml" to 0x4C,      // Malayalam
            "mr" to 0x4E,      // Marathi
            "mn" to 0x50,      // Mongolian
            "gl" to 0x56,      // Galician
            "fil" to 0x64,     // Filipino
            // Legacy aliases.
            "iw" to 0x0D,      // Hebrew, legacy code
            "in" to 0x21,      // Indonesian, legacy code
        )

        /** Primary language id -> the first code listed for it in [byCode]. */
        private val byId: Map<Int, String> =
            byCode.entries.groupBy { it.value }.mapValues { it.value.first().key }

        /** The primary language id for [code], case-insensitive. */
        fun primaryIdOf(code: String): Int? = byCode[code.lowercase()]

        /** The code for a language id; only its primary-language bits (low 10) are used. */
        fun codeOf(langId: Int): String? = byId[langId and 0x3FF]

        /** The language's display name in [inLocale], or [code] itself when that is blank. */
        fun displayName(code: String, inLocale: Locale): String =
            Locale.forLanguageTag(code).getDisplayLanguage(inLocale).ifBlank { code }
}

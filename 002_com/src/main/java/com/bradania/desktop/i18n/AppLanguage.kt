package com.bradania.desktop.i18n

import java.util.Locale

// ============================================================================
// AppLanguage — the explicit interface-language choice behind the Settings
// picker, plus the option to follow the system.
// ============================================================================

enum class AppLanguage(val tag: String, private val endonym: String?) {
    /**
     * "system" is a stored sentinel, not a language tag; the null endonym makes the label come
     * from the bundles.
     */
    SYSTEM("system", null),
    JAPANESE("ja", "日本語"),
    ENGLISH("en", "English"),
    GERMAN("de", "Deutsch"),
    SPANISH("es", "Español"),
    CHINESE_SIMPLIFIED("zh-Hans", "中文（简体）"),
    CHINESE_TRADITIONAL("zh-Hant", "中文（繁體）"),
    FRENCH("fr", "Français"),
    ITALIAN("it", "Italiano"),
    DANISH("da", "Dansk"),
    KOREAN("ko", "한국어"),
    PORTUGUESE_BRAZIL("pt-BR", "Português (Brasil)"),
    PORTUGUESE_PORTUGAL("pt-PT", "Português (Portugal)"),
    DUTCH("nl", "Nederlands"),
    SWEDISH("sv", "Svenska"),
    NORWEGIAN_BOKMAL("nb", "Norsk bokmål"),
    POLISH("pl", "Polski"),
    RUSSIAN("ru", "Русский"),
    ARABIC("ar", "العربية"),
    TURKISH("tr", "Türkçe"),
    HINDI("hi", "हिन्दी"),
    INDONESIAN("id", "Bahasa Indonesia");

    /// The exact runtime locale for a pinned choice; null for the system option.
    val locale: Locale?
        get() = when (this) {
            SYSTEM -> null
            // The Chinese rows use the JDK region constants (zh_CN, zh_TW) instead of parsing the
            // script tag, so bundle lookup follows region suffixes.
            CHINESE_SIMPLIFIED -> Locale.SIMPLIFIED_CHINESE
            CHINESE_TRADITIONAL -> Locale.TRADITIONAL_CHINESE
            else -> Locale.forLanguageTag(tag)
        }

    /// The picker row's label — always in this row's own language (endonym).
    val label: String get() = endonym ?: Strings.get("settings.language.system")

    companion object {
        // Matching is exact and case-sensitive, so null, "pt-br" or any unknown tag falls back to
        // SYSTEM.
        fun fromTag(tag: String?): AppLanguage =
            entries.firstOrNull { it.tag == tag } ?: SYSTEM
    }
}

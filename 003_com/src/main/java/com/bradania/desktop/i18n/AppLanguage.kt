package com.bradania.desktop.i18n

import java.util.Locale

/**
 * User-selectable app language. Stored by [tag] (a BCP-47 language tag). [SYSTEM] follows
 * the host OS language and is used when a tag is not recognised.
 */
enum class AppLanguage(val tag: String, private val endonym: String?) {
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
    DUTCH("nl", "Nederlands"),
    SWEDISH("sv", "Svenska"),
    NORWEGIAN_BOKMAL("nb", "Norsk bokmål"),
    POLISH("pl", "Polski"),
    RUSSIAN("ru", "Русский"),
    ARABIC("ar", "العربية"),
    TURKISH("tr", "Türkçe"),
    HINDI("hi", "हिन्दी"),
    INDONESIAN("id", "Bahasa Indonesia");

    /** Explicit locale to apply, or null to defer to the host system locale. */
    val locale: Locale?
        get() = when (this) {
            SYSTEM -> null
            // Mapped to the predefined locales rather than Locale.forLanguageTag, which would give
            // a script-only locale with no region.
            CHINESE_SIMPLIFIED -> Locale.SIMPLIFIED_CHINESE
            CHINESE_TRADITIONAL -> Locale.TRADITIONAL_CHINESE
            else -> Locale.forLanguageTag(tag)
        }

    /** Endonym shown in the language picker; the System entry uses a localized label. */
    val label: String get() = endonym ?: Strings.get("settings.language.system")

    companion object {
        // Unknown, null or removed tags fall back to SYSTEM, so a stale stored value never fails
        // to load.
        fun fromTag(tag: String?): AppLanguage = entries.firstOrNull { it.tag == tag } ?: SYSTEM
    }
}

package com.bradania.desktop.i18n

import java.util.Locale

/**
 * The supported UI languages. [tag] is the locale tag that is persisted; [SYSTEM] applies no
 * override. The label shown in the picker is the language's own endonym ([autonym]) and is
 * never translated, so a user can always find their own language regardless of the UI's
 * current language.
 */
enum class AppLanguage(val tag: String, private val autonym: String?) {
    /**
     * The tags are what gets persisted, so renaming one makes saved settings fall back to SYSTEM.
     */
    SYSTEM("system", null),
    JAPANESE("ja", "日本語"),
    ENGLISH("en", "English"),
    GERMAN("de", "Deutsch"),
    SPANISH("es", "Español"),
    CATALAN("ca", "Català"),
    // Simplified/Traditional are written differently (简体 vs 繁體), so pick the right one.
    CHINESE_SIMPLIFIED("zh-Hans", "中文（简体）"),
    CHINESE_TRADITIONAL("zh-Hant", "中文（繁體）"),
    FRENCH("fr", "Français"),
    ITALIAN("it", "Italiano"),
    DANISH("da", "Dansk"),
    KOREAN("ko", "한국어"),
    // Two entries for Portuguese, disambiguated by country.
    PORTUGUESE_BRAZIL("pt-BR", "Português (Brasil)"),
    PORTUGUESE_PORTUGAL("pt-PT", "Português (Portugal)"),
    DUTCH("nl", "Nederlands"),
    SWEDISH("sv", "Svenska"),
    NORWEGIAN_BOKMAL("nb", "Norsk bokmål"),
    FINNISH("fi", "Suomi"),
    POLISH("pl", "Polski"),
    CZECH("cs", "Čeština"),
    SLOVAK("sk", "Slovenčina"),
    HUNGARIAN("hu", "Magyar"),
    ROMANIAN("ro", "Română"),
    CROATIAN("hr", "Hrvatski"),
    SLOVENIAN("sl", "Slovenščina"),
    RUSSIAN("ru", "Русский"),
    UKRAINIAN("uk", "Українська"),
    GREEK("el", "Ελληνικά"),
    ARABIC("ar", "العربية"),
    HEBREW("he", "עברית"),
    TURKISH("tr", "Türkçe"),
    HINDI("hi", "हिन्दी"),
    MARATHI("mr", "मराठी"),
    BENGALI("bn", "বাংলা"),
    GUJARATI("gu", "ગુજરાતી"),
    PUNJABI("pa", "ਪੰਜਾਬੀ"),
    ODIA("or", "ଓଡ଼ିଆ"),
    TAMIL("ta", "தமிழ்"),
    TELUGU("te", "తెలుగు"),
    KANNADA("kn", "ಕನ್ನಡ"),
    MALAYALAM("ml", "മലയാളം"),
    URDU("ur", "اردو"),
    INDONESIAN("id", "Bahasa Indonesia"),
    MALAY("ms", "Bahasa Melayu"),
    VIETNAMESE("vi", "Tiếng Việt"),
    THAI("th", "ไทย");

    /** The locale to apply, or null for [SYSTEM] (no override). */
    val locale: Locale? get() = when (this) {
        // Callers treat null as "restore the startup defaults", so SYSTEM must never map to a
        // concrete locale.
        SYSTEM -> null
        // The Chinese variants use the built-in locale constants.
        CHINESE_SIMPLIFIED -> Locale.SIMPLIFIED_CHINESE
        CHINESE_TRADITIONAL -> Locale.TRADITIONAL_CHINESE
        else -> Locale.forLanguageTag(tag)
    }

    /** The picker label — the endonym, or the localized "System" for [SYSTEM]. */
    val label: String get() = autonym ?: Strings.get("settings.language.system")

    companion object {
        /** The language whose persisted [tag] matches, or [SYSTEM] (also the fallback). */
        fun fromTag(tag: String?): AppLanguage = entries.firstOrNull { it.tag == tag } ?: SYSTEM
    }
}

package com.bradania.mendeley.translation

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * One language the app can translate the abstract into, from the shipped v1 list
 * ([RESOURCE]). Absent optional keys default to `null`.
 */
data class TranslationTargetLanguage(
    val code: String,
    val english: String,
    val script: Script,
    /** Inclusive length window from the catalog's `lengthBounds` pair — `null` when the row has none. */
    val lengthBounds: ClosedFloatingPointRange<Double>?,
    /** `true` when the catalog's `lengthBoundsState` is `calibrated`. */
    val lengthBoundsAreCalibrated: Boolean,
    /** The formality register the catalog pins this language to, `null` for languages with
     *  no pinned register. */
    val register: Register?,
    /** The language's standard notation writes a decimal comma (0,5) rather than a point. */
    val decimalComma: Boolean,
    /** The unit words when the language counts in 10^4 (萬) / 10^8 (億) groups.
     *  `null` for every other language. */
    val myriadUnits: Myriad?,
    /** The catalog's `forbiddenHanzi` mode for this row, `null` when it has none. */
    val forbiddenHanzi: ForbiddenHanzi?,
) {
    /** The v1 script vocabulary — the catalog's exact keys (`hans`/`hant`, not `Hans`/`Hant`). */
    enum class Script(val key: String) {
        JPAN("jpan"),
        HANS("hans"),
        HANT("hant"),
        HANG("hang"),
        LATN("latn"),
        CYRL("cyrl"),
        ARAB("arab"),
        DEVA("deva"),
        THAI("thai");

        companion object {
            /**
             * An unknown script key throws here, so one bad row fails the whole catalog load
             * rather than being skipped.
             */
            fun of(key: String): Script = entries.first { it.key == key }
        }
    }

    /** The fixed-register spelling of a pinned row — the catalog's `register` value. */
    enum class Register(val key: String) {
        JA("ja"),
        KO("ko");

        companion object {
            /**
             * Unknown keys, including the empty string the loader passes for a missing `register`,
             * map to `null`.
             */
            fun of(key: String): Register? = entries.firstOrNull { it.key == key }
        }
    }

    /** The catalog's `forbiddenHanzi` vocabulary. */
    enum class ForbiddenHanzi(val key: String) {
        CHINESE_ONLY("chinese-only"),
        TRADITIONAL_ONLY("traditional-only"),
        SIMPLIFIED_ONLY("simplified-only");

        companion object {
            /**
             * No entry has a `null` key, so an absent `forbiddenHanzi` yields `null`.
             */
            fun of(key: String?): ForbiddenHanzi? = entries.firstOrNull { it.key == key }
        }
    }

    /** The unit words when the language counts in 10^4 (萬) / 10^8 (億) groups. */
    data class Myriad(val myriad: String, val squared: String)

    /** This language's name in itself, falling back to [english] when the runtime has none,
     *  with the first letter title-cased for that locale. */
    fun displayName(): String {
        val locale = Locale.forLanguageTag(code)
        /**
         * The runtime returns an empty name for tags it has no data for, which is when [english]
         * is used instead.
         */
        return locale.getDisplayName(locale).ifBlank { english }
            .replaceFirstChar { it.titlecase(locale) }
    }

    companion object {
        /** The language the original abstracts are written in. */
        const val SOURCE_LANGUAGE = "en"
        const val SOURCE_LANGUAGE_ENGLISH = "English"

        /**
         * The leading slash resolves from the classpath root, not from this class's package.
         */
        private const val RESOURCE = "/translation/target-languages-v1.json"

        /** Every supported target, in the catalog's order. */
        val all: List<TranslationTargetLanguage> by lazy {
            val resource = TranslationTargetLanguage::class.java.getResourceAsStream(RESOURCE)
                ?: throw IllegalArgumentException("target-languages-v1.json is missing from resources")
            // `use` closes the reader and with it the resource stream, even when reading fails.
            val root = JSONObject(resource.reader(Charsets.UTF_8).use { it.readText() })
            val languages = root.getJSONArray("languages")
            (0 until languages.length()).map { index ->
                val row = languages.getJSONObject(index)
                // Only the first two elements are read, as lower then upper bound, e.g. [0.8, 1.4]
                // gives 0.8..1.4.
                val bounds = row.optJSONArray("lengthBounds")
                TranslationTargetLanguage(
                    code = row.getString("code"),
                    english = row.getString("english"),
                    script = Script.of(row.getString("script")),
                    lengthBounds = bounds?.let { it.getDouble(0)..it.getDouble(1) },
                    lengthBoundsAreCalibrated = row.getString("lengthBoundsState") == "calibrated",
                    register = Register.of(row.optString("register", "")),
                    decimalComma = row.getBoolean("decimalComma"),
                    myriadUnits = row.optJSONArray("myriadUnits")?.let { Myriad(it.getString(0), it.getString(1)) },
                    forbiddenHanzi = ForbiddenHanzi.of(row.optString("forbiddenHanzi", null)),
                )
            }
        }

        /** The Japanese row of the catalog; the catalog must contain it. */
        val JAPANESE: TranslationTargetLanguage by lazy { requireNotNull(named("ja")) }

        /** The supported target with [code], when the code matches exactly. */
        fun named(code: String): TranslationTargetLanguage? = all.firstOrNull { it.code == code }

        /** The target whose English name matches case-insensitively. */
        fun namedByEnglish(english: String): TranslationTargetLanguage? =
            all.firstOrNull { it.english.equals(english, ignoreCase = true) }

        /**
         * The first supported target the device prefers, matching by language and script where the
         * tag carries a script, else by language alone. `null` when no preference is supported.
         */
        fun preferred(identifiers: List<String>): TranslationTargetLanguage? {
            for (identifier in identifiers) {
                // Android-style tags such as zh_Hant_TW use underscores, which forLanguageTag does
                // not accept as separators.
                val locale = Locale.forLanguageTag(identifier.replace('_', '-'))
                // Tags that parse to no language are skipped, not matched against every row.
                val language = locale.language.ifEmpty { continue }
                val script = locale.script

                // Script matching runs first so that a zh-Hant preference picks the hant row even
                // when a hans row with the same language comes earlier in the catalog.
                if (script.isNotEmpty()) {
                    all.firstOrNull { candidate ->
                        val mine = Locale.forLanguageTag(candidate.code)
                        mine.language == language && mine.script.isNotEmpty() && mine.script == script
                    }?.let { return it }
                }
                // The language-only fallback takes the first row of that language, so catalog
                // order decides between script variants.
                all.firstOrNull { candidate -> Locale.forLanguageTag(candidate.code).language == language }
                    ?.let { return it }
            }
            // Reached for an empty list or when no identifier matched any row.
            return null
        }
    }
}

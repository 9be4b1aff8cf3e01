/*
 * Loads a catalog of translation target languages from a bundled JSON resource and turns each row
 * into an immutable record of script, length bounds, number conventions, Han character rules,
 * theorem labels and regions. The list is parsed on first access to `all`. Every lookup then scans
 * it in file order, so the first matching row wins. `preferred` maps platform locale identifiers
 * to one catalog entry, narrowing by language, then region, then script.
 */
package com.bradania.zotero.translation

import java.io.InputStreamReader
import java.util.Locale
import kotlin.ranges.ClosedFloatingPointRange
import org.json.JSONObject

data class TranslationTargetLanguage(
    val code: String,
    val english: String,
    val script: Script,
    val lengthBounds: ClosedFloatingPointRange<Double>?,
    val lengthBoundsAreCalibrated: Boolean,
    val register: Register?,
    val decimalComma: Boolean,
    val myriadUnits: Myriad?,
    val forbiddenHanzi: ForbiddenHanzi?,
    val theoremLabels: List<String>,
    val regions: Set<String>,
    val mlKit: String?,
) {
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
             * Throws for an unknown key, so one row with an unrecognized script makes loading the
             * whole catalog fail.
             */
            fun of(key: String): Script = entries.first { it.key == key }
        }
    }

    enum class Register(val key: String) {
        JA("ja"),
        KO("ko"),
        PT_PT("pt-PT");

        companion object {
            /**
             * Returns null for no match, so the empty-string default used for a missing "register"
             * field gives a null register.
             */
            fun of(key: String): Register? = entries.firstOrNull { it.key == key }
        }
    }

    enum class ForbiddenHanzi(val key: String) {
        CHINESE_ONLY("chinese-only"),
        TRADITIONAL_ONLY("traditional-only"),
        SIMPLIFIED_ONLY("simplified-only");

        companion object {
            /**
             * A null key matches no entry, so an absent field yields null.
             */
            fun of(key: String?): ForbiddenHanzi? = entries.firstOrNull { it.key == key }
        }
    }

    data class Myriad(val myriad: String, val squared: String)

    /** The language's own name for itself. */
    fun displayName(): String {
        val locale = Locale.forLanguageTag(code)
        val name = locale.getDisplayName(locale).takeIf { it.isNotBlank() } ?: english
        return name.replaceFirstChar { it.titlecase(locale) }
    }

    companion object {
        const val SOURCE_LANGUAGE = "en"
        const val SOURCE_LANGUAGE_ENGLISH = "English"

        /**
         * Kotlin's lazy does not cache a thrown exception, so a missing or malformed resource
         * fails again on each access.
         */
        val all: List<TranslationTargetLanguage> by lazy {
            val resource = requireNotNull(
                TranslationTargetLanguage::class.java.getResourceAsStream(
                    "/translation/target-languages-v1.json"
                )
            ) { "target-languages-v1.json is missing from resources" }
            val languages = JSONObject(
                InputStreamReader(resource, Charsets.UTF_8).use { it.readText() }
            ).getJSONArray("languages")
            (0 until languages.length()).map { index ->
                val row = languages.getJSONObject(index)
                val bounds = row.optJSONArray("lengthBounds")
                val myriad = row.optJSONArray("myriadUnits")
                val theoremLabels = row.optJSONArray("theoremLabels")
                val regions = row.optJSONArray("regions")
                TranslationTargetLanguage(
                    code = row.getString("code"),
                    english = row.getString("english"),
                    script = Script.of(row.getString("script")),
                    lengthBounds = bounds?.let { it.getDouble(0)..it.getDouble(1) },
                    lengthBoundsAreCalibrated =
                        row.getString("lengthBoundsState") == "calibrated",
                    register = Register.of(row.optString("register", "")),
                    decimalComma = row.getBoolean("decimalComma"),
                    myriadUnits = myriad?.let { Myriad(it.getString(0), it.getString(1)) },
                    forbiddenHanzi = ForbiddenHanzi.of(row.optString("forbiddenHanzi", null)),
                    theoremLabels = theoremLabels?.let { labels ->
                        (0 until labels.length()).map(labels::getString)
                    } ?: emptyList(),
                    regions = regions?.let { values ->
                        (0 until values.length()).map(values::getString).toSet()
                    } ?: emptySet(),
                    mlKit = if (row.has("mlKit")) row.getString("mlKit") else null,
                )
            }
        }
        /**
         * Throws IllegalArgumentException on first access if the catalog has no "ja" row.
         */
        val JAPANESE: TranslationTargetLanguage by lazy { requireNotNull(named("ja")) }

        fun named(code: String): TranslationTargetLanguage? =
            all.firstOrNull { it.code == code }

        fun namedByEnglish(english: String): TranslationTargetLanguage? =
            all.firstOrNull { it.english.equals(english, ignoreCase = true) }

        val TRADITIONAL_CHINESE_REGIONS = setOf("TW", "HK", "MO")

        /** Resolve BCP-47 UI identities by language, region, then script; never by a display string. */
        fun preferred(identifiers: List<String>): TranslationTargetLanguage? {
            for (raw in identifiers) {
                // Underscores become hyphens so identifiers like "zh_TW" parse as the tag zh-TW.
                val locale = Locale.forLanguageTag(raw.replace('_', '-'))
                val language = locale.language
                // An identifier that yields no language is skipped.
                if (language.isEmpty()) continue
                val candidates = all.filter {
                    Locale.forLanguageTag(it.code).language == language
                }
                // Identifiers without a catalog language are skipped; the first identifier with
                // any match decides the result, and later identifiers are never consulted.
                val fallback = candidates.firstOrNull() ?: continue
                if (candidates.size == 1) return fallback
                val region = locale.country.uppercase(Locale.ROOT)
                if (region.isNotEmpty()) {
                    // A row's explicit regions list is checked before the region in its own code.
                    candidates.firstOrNull { region in it.regions }?.let { return it }
                    candidates.firstOrNull {
                        Locale.forLanguageTag(it.code).country.uppercase(Locale.ROOT) == region
                    }?.let { return it }
                }
                val emptyScript = ""
                val script = locale.script.ifEmpty {
                    // Example: for "zh-HK" with no row listing or coded for HK, the script is
                    // inferred as "Hant", so a row whose code carries script Hant is chosen.
                    if (language == "zh" && region in TRADITIONAL_CHINESE_REGIONS) "Hant" else emptyScript
                }
                if (script.isNotEmpty()) {
                    candidates.firstOrNull { candidate ->
                        val candidateLocale = Locale.forLanguageTag(candidate.code)
                        candidateLocale.script.isNotEmpty() &&
                            candidateLocale.script == script
                    }?.let { return it }
                    // With no script match, the first candidate in file order is returned.
                    return fallback
                }
                return fallback
            }
            return null
        }

        private const val RESOURCE = "/translation/target-languages-v1.json"
    }
}

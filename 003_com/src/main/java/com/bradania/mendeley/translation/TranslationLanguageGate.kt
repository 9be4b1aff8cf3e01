package com.bradania.mendeley.translation

import java.io.InputStreamReader
import org.json.JSONObject

/**
 * Which translation targets may run entirely on device, read from the bundled
 * language-gate resource (`/translation/language-gate-v1.json`).
 */
object TranslationLanguageGate {
    /**
     * key must match the resource's "status" string exactly, including case.
     */
    enum class Status(val key: String) {
        ON_DEVICE("onDevice"),
        BELOW_BAR("belowBar"),
        PENDING("pending");

        companion object {
            /** Unknown strings degrade to the conservative [PENDING], never enabled. */
            fun of(key: String): Status = entries.firstOrNull { it.key == key } ?: PENDING
        }
    }

    data class Verdict(
        /** Target language key. */
        val target: String,
        val status: Status,
        /** Gate run the gating numbers came from, or null when absent. */
        val run: String?,
        val proseParagraphs: Int?,
        val proseAnyIssueRate: Double?,
        val proseLeakRate: Double?,
    )

    // Parsed once on first use and cached for the process lifetime.
    val verdicts: List<Verdict> by lazy {
        /**
         * A missing resource makes the lazy initializer throw, so verdicts stays unset and every
         * later access retries and throws again.
         */
        val stream = TranslationLanguageGate::class.java.getResourceAsStream(RESOURCE)
            ?: throw IllegalArgumentException("language-gate-v1.json is missing from resources")
        val json = JSONObject(stream.reader(Charsets.UTF_8).use { it.readText() })
        val pairs = json.getJSONArray("pairs")
        /**
         * One Verdict per row, kept in file order. A row without "target" or "status" makes
         * getString throw, which aborts the whole list.
         */
        List(pairs.length()) { index ->
            val row = pairs.getJSONObject(index)
            // isNull is true for both an explicit JSON null and an absent key, so either one
            // leaves the numeric field null.
            Verdict(
                target = row.getString("target"),
                status = Status.of(row.getString("status")),
                run = if (row.isNull("run")) null else row.optString("run"),
                proseParagraphs = if (row.isNull("proseParagraphs")) null else row.getInt("proseParagraphs"),
                proseAnyIssueRate = if (row.isNull("proseAnyIssueRate")) null else row.getDouble("proseAnyIssueRate"),
                proseLeakRate = if (row.isNull("proseLeakRate")) null else row.getDouble("proseLeakRate"),
            )
        }
    }

    /** Verdict for a target key; null for an unknown key. */
    fun verdict(code: String): Verdict? = verdicts.firstOrNull { it.target == code }

    /**
     * An unknown key reports PENDING, the same as a row marked pending. Use verdict to tell the
     * two cases apart.
     */
    fun statusOf(code: String): Status = verdict(code)?.status ?: Status.PENDING

    /**
     * Every target currently verdicted ON_DEVICE, resolved to the app's
     * [TranslationTargetLanguage] entries in verdict order; targets without a matching
     * entry are skipped. Cached after first use.
     */
    val onDeviceLanguages: List<TranslationTargetLanguage> by lazy {
        // Only ON_DEVICE rows count, so BELOW_BAR and PENDING targets never appear here.
        verdicts
            .filter { it.status == Status.ON_DEVICE }
            .mapNotNull { TranslationTargetLanguage.named(it.target) }
    }

    private const val RESOURCE: String = "/translation/language-gate-v1.json"
}

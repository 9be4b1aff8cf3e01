/*
 * Measures how fast a translation engine runs and how good its output is, using one bundled
 * sentence. run times a single translate call, turns output tokens over decode time into tokens
 * per second, and scores the text with chrF against the bundled reference. The result is a
 * Measurement, which store merges into a JSON file holding one entry per model and engine pair.
 * storedAll reads that file back. The thresholds give the speeds that the full-page and on-screen
 * modes need, and the minimum chrF a usable answer needs.
 */
package com.bradania.mendeley.translation

import com.bradania.zotero.translation.TranslationTargetLanguage

import android.util.Log
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The model speed check: a fixed sentence from the bundled check data is translated on the spot,
 * and the measured speed is compared against these thresholds:
 *
 * - 25+ tokens/s: the whole page can be translated.
 * - 8-25 tokens/s: the page can be translated while it is on screen.
 *
 * The result is kept per model and engine.
 */
internal object TranslationSpeedCheck {
    /** Translating the whole page before reading starting line. */
    const val FULL_TOKENS_PER_SECOND = 25.0

    /** Translating the page while reading starting line. */
    const val ON_SCREEN_TOKENS_PER_SECOND = 8.0

    /** Roughly "understandable" starting line on the rough scale chrF lives on. */
    const val MINIMUM_CHRF = 35.0

    /**
     * Missing fields read back as 0 or an empty string, so older or partial entries still load.
     */
    data class Measurement(
        val tokensPerSecond: Double,
        val firstTokenSeconds: Double,
        val chrF: Double,
        val outputTokens: Int,
        val engine: String,
        val model: String,
        val appVersion: String,
        val at: String,
    ) {
        /**
         * Uses the same keys that of reads, so a stored measurement round-trips through the file.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("tokensPerSecond", tokensPerSecond)
            .put("firstTokenSeconds", firstTokenSeconds)
            .put("chrF", chrF)
            .put("outputTokens", outputTokens)
            .put("engine", engine)
            .put("model", model)
            .put("appVersion", appVersion)
            .put("at", at)

        companion object {
            // The org.json opt getters give the default, or an empty string for optString, when a
            // key is missing.
            fun of(json: JSONObject): Measurement = Measurement(
                tokensPerSecond = json.optDouble("tokensPerSecond", 0.0),
                firstTokenSeconds = json.optDouble("firstTokenSeconds", 0.0),
                chrF = json.optDouble("chrF", 0.0),
                outputTokens = json.optInt("outputTokens", 0),
                engine = json.optString("engine"),
                model = json.optString("model"),
                appVersion = json.optString("appVersion"),
                at = json.optString("at"),
            )
        }
    }

    /**
     * The sentence to translate, the reference translation chrF compares against, and the target
     * language name.
     */
    private class Check(val source: String, val expected: String, val target: String)

    /** Loaded once: the check is shipped bundle data (see speed-check-v1.json). */
    private val check: Check by lazy {
        /**
         * A missing resource fails with this message on first use of the check, not at object
         * creation.
         */
        val text = checkNotNull(
            TranslationSpeedCheck::class.java.getResourceAsStream(
                "/translation/speed-check-v1.json",
            ),
        ) { "speed-check-v1.json is missing from resources" }
            .bufferedReader().use { it.readText() }
        /**
         * Malformed JSON or a missing key throws here, so the failure shows at the first run and
         * not when the object is created.
         */
        val json = JSONObject(text)
        Check(
            source = json.getString("source"),
            expected = json.getString("expected"),
            target = json.getString("target"),
        )
    }

    /** The stored results of every model checked so far; empty when the file can't be read. */
    fun storedAll(file: File): List<Measurement> =
        runCatching {
            // A file without a "measurements" array reads as no results.
            val array = JSONObject(file.readText()).optJSONArray("measurements") ?: JSONArray()
            (0 until array.length()).map { Measurement.of(array.getJSONObject(it)) }
        }.getOrDefault(emptyList())

    /** Keeps the new result; an old result of the same model and engine is replaced, others stay. */
    fun store(file: File, measurement: Measurement) {
        // The file is read fresh each time, so an unreadable file drops every earlier result when
        // the new one is written.
        val kept = storedAll(file).filterNot {
            // For example, storing a result for model A on engine X replaces only the earlier A/X
            // entry, while A/Y and B/X stay.
            it.model == measurement.model && it.engine == measurement.engine
        } + measurement
        // A failed write is logged and not thrown, so a caller of store never sees the error.
        runCatching {
            // Creates the directory on first save; a file with no parent directory skips this
            // step.
            file.parentFile?.mkdirs()
            // Rewrites the whole file with all kept results, indented by two spaces.
            file.writeText(
                JSONObject()
                    .put("measurements", JSONArray(kept.map(Measurement::toJson)))
                    .toString(2),
            )
        }.onFailure { runCatching { Log.w(TAG, "speed not saved: ${it.message}") } }
    }

    /**
     * Runs the fixed check on [engine], with [engineName]/[modelId] evaluated after the run. Speed
     * counts decode time only: the time to the first token is measured separately and cut away.
     */
    fun run(
        engine: TranslationUnitRun.Engine,
        engineName: () -> String,
        modelId: () -> String,
        appVersion: String,
    ): Measurement {
        // An unknown target name in the check data falls back to Japanese.
        val target = TranslationTargetLanguage.named(check.target)
            ?: TranslationTargetLanguage.JAPANESE
        // Wall-clock time around the whole call, which includes the wait for the first token.
        val started = System.nanoTime()
        val output = engine.translate(check.source, target)
        // Nanoseconds converted to seconds.
        val totalSeconds = (System.nanoTime() - started) / 1_000_000_000.0
        // Subtracting the time to first token leaves only decode time; the floor of 1 ms keeps the
        // division finite when the first token arrives as late as the whole run.
        val decodeSeconds = (totalSeconds - output.firstTokenSeconds).coerceAtLeast(0.001)
        // For example, 50 output tokens in a 3.0 s run whose first token came at 1.0 s give 50 /
        // 2.0 = 25 tokens/s, just enough for FULL_TOKENS_PER_SECOND.
        return Measurement(
            tokensPerSecond = output.outputTokens / decodeSeconds,
            firstTokenSeconds = output.firstTokenSeconds,
            chrF = chrF(output.text, check.expected),
            outputTokens = output.outputTokens,
            engine = engineName(),
            model = modelId(),
            appVersion = appVersion,
            at = Instant.now().toString(),
        )
    }

    /**
     * Character n-gram F-beta score (chrF, 0 to 100) of [hypothesis] against [reference], averaged
     * over n-gram orders 1..[order].
     */
    fun chrF(hypothesis: String, reference: String, order: Int = 6, beta: Double = 2.0): Double {
        // Both texts become arrays of code points with whitespace removed, so spacing differences
        // do not affect the score.
        val hyp = hypothesis.chrFPoints()
        val ref = reference.chrFPoints()
        var precision = 0.0
        var recall = 0.0
        var orders = 0
        // Each order adds its own precision and recall, and the sums are averaged after the loop.
        for (n in 1..order) {
            // An order longer than either text has no n-grams, so it is skipped instead of counted
            // as zero; chrF then averages only the orders both texts reach.
            if (hyp.size < n || ref.size < n) continue
            // Gram counts for this order; clipping below needs both sides' counts.
            val hypCounts = hyp.grams(n)
            val refCounts = ref.grams(n)
            var matched = 0
            for ((gram, count) in hypCounts) {
                // Clipped counts: a gram repeated 3 times in the output but once in the reference
                // matches only once.
                matched += minOf(count, refCounts[gram] ?: 0)
            }
            // Divided by the number of n-grams of this order: 10 points give 10-n+1 of them.
            precision += matched.toDouble() / (hyp.size - n + 1)
            // Recall uses the same matched count but divides by the reference's number of n-grams.
            recall += matched.toDouble() / (ref.size - n + 1)
            orders++
        }
        // With no usable order, for example an empty or all-whitespace output, the score is 0
        // rather than a division by zero.
        if (orders == 0) return 0.0
        // For example, "abc" against "abd" reaches only orders 1 to 3: precision and recall are
        // 2/3, 1/2 and 0, so both average 7/18. With equal precision and recall the score is 100
        // times that, about 38.9.
        precision /= orders
        recall /= orders
        // Nothing matched at any order; the F formula would divide 0 by 0.
        if (precision == 0.0 && recall == 0.0) return 0.0
        val betaSquared = beta * beta
        // With beta 2, recall weighs four times precision: precision 0.5 and recall 1.0 give
        // 100*5*0.5/(2+1) = 83.3.
        return 100 * (1 + betaSquared) * precision * recall /
            (betaSquared * precision + recall)
    }

    /**
     * Counts every window of n consecutive code points; the caller guarantees size is at least n.
     */
    private fun IntArray.grams(n: Int): Map<List<Int>, Int> {
        val counts = HashMap<List<Int>, Int>()
        // For 5 code points and n 2, i runs from 0 to 3, giving 4 grams.
        for (i in 0..size - n) {
            // Copied into a List so equal grams hash and compare equal as map keys; an IntArray
            // compares by identity.
            val gram = copyOfRange(i, i + n).toList()
            counts[gram] = (counts[gram] ?: 0) + 1
        }
        return counts
    }

    /** The code points chrF compares: whitespace is stripped first. */
    private fun String.chrFPoints(): IntArray = codePoints().filter {
        // Whitespace is decided by TranslationText.isWhiteSpace, the same test used elsewhere in
        // the translation code.
        !TranslationText.isWhiteSpace(it)
    }.toArray()

    /**
     * Log tag for failed saves.
     */
    private const val TAG = "BradaniaSpeed"
}

package com.bradania.desktop.handwriting

import com.bradania.mendeley.handwriting.HandwritingPageText
import com.bradania.mendeley.handwriting.HandwritingRecognizing
import com.bradania.mendeley.handwriting.HandwritingRowPipeline
import com.bradania.mendeley.handwriting.InkStroke

/**
 * The Windows handwriting reader.
 *
 * Each line of a page is read by every chosen recognizer; the candidate lists
 * merge into one list without duplicates. [beforeLine] runs before each
 * non-empty line is read.
 */
class WindowsHandwritingRecognizer(
    private val engine: HandwritingEngine,
    val choice: RecognizerChoice,
    private val beforeLine: suspend () -> Unit = {},
) : HandwritingRecognizing {

    init {
        require(choice.primary != null) { "no recognizer chosen" }
    }

    // Every chosen recognizer and its code, plus the pipeline version, go into the signature, so
    // changing the choice, its order or PIPELINE_VERSION yields a different signature.
    override val signature: String =
        "winink:" + choice.recognizers.zip(choice.codes).joinToString(",") { (rec, code) ->
            "$code=${rec.name}"
        } + ":v$PIPELINE_VERSION"

    override suspend fun recognize(strokes: List<InkStroke>): HandwritingPageText? =
        HandwritingRowPipeline.read(strokes) { line -> readLine(line) }

    private suspend fun readLine(strokes: List<InkStroke>): List<String>? {
        // Empty lines skip beforeLine and the engine.
        if (strokes.isEmpty()) return emptyList()
        beforeLine()
        val merged = ArrayList<String>()
        for (recognizer in choice.recognizers) {
            // One failing recognizer makes the whole line null, discarding candidates already
            // merged from earlier recognizers.
            val candidates = engine.readLine(recognizer, strokes, MAX_CANDIDATES) ?: return null
            for (candidate in candidates) {
                val text = candidate.trim()
                // Candidates are trimmed before the duplicate check, so " cat" and "cat" count
                // once; the first recognizer's order wins.
                if (text.isNotEmpty() && text !in merged) merged += text
            }
        }
        return merged
    }

    companion object {
        /** Reading pipeline version; folds into [signature]. */
        const val PIPELINE_VERSION = 1

        const val MAX_CANDIDATES = 3
    }
}

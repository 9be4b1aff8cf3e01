package com.bradania.desktop.handwriting

import androidx.compose.runtime.internal.StabilityInferred
import com.bradania.mendeley.handwriting.InkSample
import com.bradania.mendeley.handwriting.InkStroke
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Deterministic stroke geometry for writing a few lowercase letters as ink.
 */
@StabilityInferred(parameters = 1)
object SyntheticInk {

    /**
     * Writes [word] as ink starting at ([x], [y]), one stroke per glyph chain, sampled about once
     * per point with timestamps advancing 1/150 per point. Throws [IllegalStateException] for a
     * letter without a defined glyph.
     */
    fun word(
        word: String = "hello",
        x: Float = 72f,
        y: Float = 100f,
        prefix: String = "synthetic-",
        width: Float = 1.5f,
    ): List<InkStroke> {
        val out = mutableListOf<InkStroke>()
        var cursor = x
        for (c in word) {
            val chains = letters[c] ?: throw IllegalStateException("no synthetic glyph for '$c'")
            // `l` is a narrow stem, so it advances half as far.
            val advance = if (c == 'l') 6f else 12f
            for (chain in chains) {
                val samples = mutableListOf<InkSample>()
                // Time restarts per stroke, so timestamps are relative to the stroke's own start.
                var t = 0f
                for ((a, b) in chain.zipWithNext()) {
                    val dx = b.first - a.first
                    val dy = b.second - a.second
                    val length = sqrt(dx * dx + dy * dy)
                    // At least one step, so a zero-length segment still emits its start point; a
                    // 14-unit stem gives 14 samples.
                    val steps = max(1, length.roundToInt())
                    repeat(steps) { i ->
                        val f = i.toFloat() / steps
                        samples += InkSample(cursor + a.first + dx * f, y + a.second + dy * f, t)
                        // Time advances by distance over 150, so a 14-unit stroke spans about
                        // 0.093.
                        t += (length / steps) / 150f
                    }
                }
                // The loop emits each segment's start only, so the chain's final point is appended
                // here; a one-point chain yields just this sample.
                val end = chain.last()
                samples += InkSample(cursor + end.first, y + end.second, t)
                // Ids number strokes across the whole word, not per letter, so they stay unique
                // within one call.
                out += InkStroke("$prefix${out.size}", samples, width = width)
            }
            // Glyphs are 8 wide, so the 12 advance leaves a 4-unit gap; 'l' spans x 2 only, so 6
            // suffices.
            cursor += advance
        }
        return out
    }

    /**
     * Glyph strokes per letter, each a chain of (x, y) points relative to the letter's origin,
     * with y growing downward to the baseline at 14.
     */
    private val letters: Map<Char, List<List<Pair<Float, Float>>>> = mapOf(
        'h' to listOf(
            listOf(0f to 0f, 0f to 14f),
            listOf(0f to 8f, 4f to 6f, 8f to 7f, 8f to 14f),
        ),
        'e' to listOf(
            listOf(0f to 10f, 8f to 10f, 8f to 7f, 4f to 5.5f, 0f to 7f, 0f to 12f, 4f to 14f, 8f to 13f),
        ),
        'l' to listOf(
            listOf(2f to 0f, 2f to 14f),
        ),
        'o' to listOf(
            listOf(4f to 5.5f, 0f to 7.5f, 0f to 12f, 4f to 14f, 8f to 12f, 8f to 7.5f, 4f to 5.5f),
        ),
    )
}

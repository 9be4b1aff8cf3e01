/*
 * Holds the pure token arithmetic around a decoding loop. reusablePrefix and promptChunks decide
 * which prompt positions still need evaluating, outputLimit caps generation, and greedy picks each
 * next token. utf8OrNull tells when collected bytes form whole characters, and repetition stops
 * output that loops on a block the source does not repeat as often. None of these functions keeps
 * state between calls.
 */
package com.bradania.mendeley.translation

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * The token-level steps of on-device decoding: prompt reuse and chunking, the output budget,
 * greedy choice, UTF-8 assembly and loop detection.
 */
object TranslationDecoding {

    /** A block of [period] tokens repeated back to back [repeats] times at the end of the output. */
    data class Loop(val period: Int, val repeats: Int)

    /** Fewest output tokens allowed, whatever the source length. */
    private const val MINIMUM_OUTPUT = 64

    /** Most output tokens allowed; the context has 256 positions left after the longest prompt. */
    private const val MAXIMUM_OUTPUT = 1024

    /**
     * Tokens of the cached prompt that this prompt shares from the start. At least the prompt's
     * last token is always decoded again, so its logits are there for the first output token.
     */
    fun reusablePrefix(cached: IntArray, prompt: IntArray): Int {
        // Capping at prompt.size - 1 keeps the last prompt token out of the shared count. For
        // cached [5, 6, 7] and prompt [5, 6, 7], the result is 2, so token 7 is decoded again. An
        // empty prompt gives -1, which the final coercion turns into 0.
        val limit = minOf(cached.size, prompt.size - 1)
        var shared = 0
        while (shared < limit && cached[shared] == prompt[shared]) shared++
        return shared.coerceAtLeast(0)
    }

    /** The positions from [from] up to [size], cut into ranges of at most [chunk] tokens. */
    fun promptChunks(from: Int, size: Int, chunk: Int): List<IntRange> {
        // A chunk of zero or less is treated as 1 rather than looping forever.
        val step = chunk.coerceAtLeast(1)
        val out = ArrayList<IntRange>()
        var start = from
        while (start < size) {
            // For example, from 3, size 10 and chunk 4 give 3..6 and 7..9; when from is at or past
            // size, the list is empty.
            val end = minOf(start + step, size)
            out.add(start until end)
            start = end
        }
        return out
    }

    /** How many tokens a translation of [sourceTokens] tokens may run to. */
    fun outputLimit(sourceTokens: Int): Int =
        (sourceTokens * 3).coerceIn(MINIMUM_OUTPUT, MAXIMUM_OUTPUT)

    /** The most likely token that is not [banned]; the first one on a tie. */
    fun greedy(logits: FloatArray, banned: IntArray): Int {
        var best = -1
        var bestScore = Float.NEGATIVE_INFINITY
        for (token in logits.indices) {
            val score = logits[token]
            // The ban check runs only for a score above the best so far; `in` scans banned
            // linearly.
            if (score > bestScore && token !in banned) {
                best = token
                bestScore = score
            }
        }
        // With every token banned, the plain argmax is all there is.
        if (best < 0) best = logits.indices.maxByOrNull { logits[it] } ?: 0
        return best
    }

    /** The text of [bytes] when they are complete, well-formed UTF-8; null otherwise. */
    fun utf8OrNull(bytes: ByteArray): String? = try {
        // A fresh decoder set to REPORT throws on malformed input and on a multi-byte sequence cut
        // off at the end, so partial bytes give null instead of replacement characters.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (_: CharacterCodingException) {
        null
    }

    /**
     * A block of up to [TranslationChecks.MAXIMUM_REPETITION_PERIOD] tokens that the output ends
     * with, repeated back to back at least [TranslationChecks.REPETITION_RUNS] times, unless the
     * source repeats it as often; null when the output does not end in such a loop.
     */
    fun repetition(generated: IntArray, source: IntArray): Loop? {
        val n = generated.size
        val runs = TranslationChecks.REPETITION_RUNS
        // Capping the period at n / runs means only periods that fit runs times in the output are
        // tried.
        val longest = minOf(TranslationChecks.MAXIMUM_REPETITION_PERIOD, n / runs)
        for (period in 1..longest) {
            var repeats = 1
            // Blocks are counted backwards from the last one. For output ending 1, 2, 1, 2, 1, 2
            // and period 2, each earlier pair matches the final pair, so repeats reaches 3.
            while ((repeats + 1) * period <= n && sameBlock(generated, n - (repeats + 1) * period, n - period, period)) {
                repeats++
            }
            if (repeats < runs) continue
            val block = generated.copyOfRange(n - period, n)
            // A source that already holds the block as many times in a row makes the loop
            // legitimate, and the next period is tried.
            if (runLength(block, source) >= repeats) continue
            // The shortest qualifying period is returned first.
            return Loop(period, repeats)
        }
        return null
    }

    private fun sameBlock(tokens: IntArray, at: Int, of: Int, period: Int): Boolean =
        (0 until period).all { tokens[at + it] == tokens[of + it] }

    /** Most consecutive back-to-back occurrences of [block] in [tokens]. */
    private fun runLength(block: IntArray, tokens: IntArray): Int {
        val p = block.size
        if (p == 0 || tokens.size < p) return 0
        var best = 0
        var i = 0
        while (i + p <= tokens.size) {
            var run = 0
            var j = i
            while (j + p <= tokens.size && (0 until p).all { tokens[j + it] == block[it] }) {
                run++
                j += p
            }
            best = maxOf(best, run)
            // After a run, the scan jumps past it, so overlapping starts inside the same run are
            // not counted again.
            i += if (run > 0) run * p else 1
        }
        return best
    }
}

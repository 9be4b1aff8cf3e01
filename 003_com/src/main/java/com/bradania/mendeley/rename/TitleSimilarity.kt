package com.bradania.mendeley.rename

import java.text.Normalizer
import java.util.Locale

/**
 * Cheap, dependency-free "are these two titles the same work" test for matching
 * our title guess against a public catalog candidate. Deliberately conservative:
 *
 *  - Runs on *normalized tokens* (lowercased, diacritics stripped, punctuation
 *    removed), so "The LIGO Detector: 2015" ≈ "the ligo detector 2015".
 *  - Uses Jaccard on token sets, which ignores word order.
 *  - The threshold is strict.
 */
object TitleSimilarity {

    /** Minimum Jaccard score for two titles to count as the same work. */
    const val THRESHOLD = 0.86

    private val MARKS = "\\p{M}+".toRegex()
    private val NON_ALPHANUMERIC = "[^\\p{L}\\p{N}]+".toRegex()

    fun normalize(raw: String): String {
        // NFD splits "é" into "e" + combining accent; we then drop all marks.
        val stripped = Normalizer.normalize(raw, Normalizer.Form.NFD)
            .replace(MARKS, "")
            .lowercase(Locale.ROOT)
        // Runs of non-letters and non-digits become one space, so "LIGO: 2015" gives "ligo 2015";
        // empty pieces from leading or trailing punctuation are dropped.
        return stripped.split(NON_ALPHANUMERIC).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** Jaccard similarity in [0.0, 1.0]; 0.0 when either side normalizes to nothing. */
    fun score(a: String, b: String): Double = score(a.split(' ').filter { it.isNotEmpty() }.toSet(), b.split(' ').filter { it.isNotEmpty() }.toSet())

    /**
     * Example: {a,b,c} and {b,c,d} share 2 tokens, union 3+3-2=4, score 0.5.
     */
    fun score(ta: Set<String>, tb: Set<String>): Double {
        if (ta.isEmpty() || tb.isEmpty()) return 0.0
        // Iterating the smaller set keeps membership checks to its size.
        val (small, large) = if (ta.size <= tb.size) ta to tb else tb to ta
        var inter = 0
        for (t in small) if (t in large) inter++
        val union = ta.size + tb.size - inter
        return if (union == 0) 0.0 else inter.toDouble() / union
    }

    /** True only if [a] and [b] are the same work per [THRESHOLD] (and both are substantial). */
    fun matches(a: String, b: String): Boolean {
        // Both sides are normalized before scoring; score() splits only on single spaces and does
        // not normalize.
        val na = normalize(a)
        val nb = normalize(b)
        // Refuse trivially short titles on either side — "Abstract" vs "Abstract"
        // would otherwise match for the wrong reason.
        if (na.length < 4 || nb.length < 4) return false
        // At 0.86, titles of 7 tokens each that differ by one word score 6/8 = 0.75 and fail.
        return score(na, nb) >= THRESHOLD
    }
}

/*
 * Decides whether a block of source sentences and a block of target sentences, given as character
 * lengths, can be paired sentence by sentence or must be kept as one paragraph. Target lengths are
 * first rescaled by the ratio of the two totals, and each grouping is scored with delta, a
 * normalized length difference. Equal counts are paired one to one and checked against a single
 * limit. Unequal counts go through bestPath, a dynamic program over 1-1, 2-1 and 1-2 beads priced
 * by a two-sided normal tail. That path is accepted only if every bead stays within its limit and
 * every merge beats the best path without it.
 */
package com.bradania.mendeley.translation

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Gale–Church sentence alignment for a single paired block.
 */
object SentenceAligner {

    /** Character-length variance per source character. */
    const val VARIANCE = 6.8
    /**
     * cost adds -ln(prior), so a 1-1 bead starts at about 0.12 and a merge bead at about 3.11.
     */
    const val ONE_TO_ONE_PRIOR = 0.89
    const val MERGE_PRIOR = 0.0445
    /**
     * The first three limits bound |delta| for a bead. DECISIVE_MARGIN is in the same negative-log
     * units as path costs.
     */
    const val EQUAL_COUNT_LIMIT = 4.5
    const val PAIR_LIMIT = 2.5
    const val MERGE_LIMIT = 2.0
    const val DECISIVE_MARGIN = 2.0

    /**
     * Polynomial coefficients for erf: A and B serve |x| up to 0.46875, C and D serve |x| below 4,
     * and P and Q serve |x| below 6.
     */
    private val A = doubleArrayOf(
        3.1611237438705655,
        113.86415415105016,
        377.485237685302,
        3209.3775891384694,
        0.18577770618460315,
    )
    private val B = doubleArrayOf(
        23.601290952344122,
        244.02463793444417,
        1282.6165260773723,
        2844.236833439171,
    )
    private val C = doubleArrayOf(
        0.5641884969886701,
        8.883149794388377,
        66.11919063714163,
        298.6351381974001,
        881.952221241769,
        1712.0476126340707,
        2051.0783778260716,
        1230.3393547979972,
        2.1531153547440383e-08,
    )
    private val D = doubleArrayOf(
        15.744926110709835,
        117.6939508913125,
        537.1811018620099,
        1621.3895745666903,
        3290.7992357334597,
        4362.619090143247,
        3439.3676741437216,
        1230.3393548037495,
    )
    private val P = doubleArrayOf(
        0.30532663496123236,
        0.36034489994980445,
        0.12578172611122926,
        0.016083785148742275,
        0.0006587491615298378,
        0.016315387137302097,
    )
    private val Q = doubleArrayOf(
        2.568520192289822,
        1.8729528499234673,
        0.5279051029514285,
        0.06051834131244132,
        0.0023352049762686918,
    )

    sealed interface Outcome {
        data class Sentences(val pairs: List<Pair>) : Outcome
        data object Paragraph : Outcome
    }

    /**
     * Ranges are inclusive indices into the source and target lists. Inside this object this type
     * shadows kotlin.Pair, which is why bestPath spells out the full name.
     */
    data class Pair(val source: IntRange, val target: IntRange)

    fun align(source: List<Int>, target: List<Int>): Outcome {
        val n = source.size
        val m = target.size
        if (n <= 1 || m <= 1) return Outcome.Paragraph
        val sourceTotal = source.sum().toDouble()
        val targetTotal = target.sum().toDouble()
        if (sourceTotal <= 0 || targetTotal <= 0) return Outcome.Paragraph
        /**
         * For example, source total 100 and target total 120 give k = 1.2, so a target length of
         * 60 becomes 50.
         */
        val k = targetTotal / sourceTotal
        val scaled = target.map { it / k }
        val lengths = source.map { it.toDouble() }

        if (n == m) {
            val pairs = (0 until n).map { Pair(it..it, it..it) }
            val worst = (0 until n).maxOf { abs(delta(lengths[it], scaled[it])) }
            return if (worst <= EQUAL_COUNT_LIMIT) Outcome.Sentences(pairs) else Outcome.Paragraph
        }

        /**
         * The counts may differ by at most max(1, min(n, m) / 3). With n = 7 and m = 9 the
         * allowance is 2, so alignment goes ahead; with n = 3 and m = 5 the allowance is 1, so the
         * block is kept as a paragraph.
         */
        if (abs(n - m) > max(1, min(n, m) / 3)) return Outcome.Paragraph
        val best = bestPath(lengths, scaled, forbidding = null) ?: return Outcome.Paragraph
        for (bead in best.first) {
            val deviation = abs(delta(bead.sourceLength(lengths), bead.targetLength(scaled)))
            if (deviation > if (bead.isMerge) MERGE_LIMIT else PAIR_LIMIT) return Outcome.Paragraph
        }
        /**
         * Each merge is re-solved with that exact bead excluded. If no alternative path exists,
         * the alternative is infinite and the merge counts as decisive.
         */
        for (bead in best.first) {
            if (!bead.isMerge) continue
            val alternative = bestPath(lengths, scaled, forbidding = bead)?.second ?: Double.POSITIVE_INFINITY
            if (alternative - best.second < DECISIVE_MARGIN) return Outcome.Paragraph
        }
        return Outcome.Sentences(best.first.map { Pair(it.source, it.target) })
    }

    /**
     * For source 40 and target 50, the mean is 45 and sqrt(45 * 6.8) ≈ 17.5, so delta ≈ 0.57. The
     * result is positive when the target is longer.
     */
    fun delta(source: Double, target: Double): Double {
        val mean = (source + target) / 2
        if (mean <= 0) return 0.0
        return (target - source) / sqrt(mean * VARIANCE)
    }

    data class Bead(val source: IntRange, val target: IntRange) {
        /**
         * Any bead that is not exactly one sentence on each side counts as a merge.
         */
        val isMerge get() = source.count() != 1 || target.count() != 1
        fun sourceLength(lengths: List<Double>) = source.sumOf { lengths[it] }
        fun targetLength(lengths: List<Double>) = target.sumOf { lengths[it] }
    }

    /**
     * At d = 0 the tail is 1, so only -ln(prior) remains. Clamping the tail at 1e-12 keeps ln
     * finite and caps the length term near 27.6.
     */
    private fun cost(d: Double, prior: Double): Double {
        val tail = 2 * (1 - normalCdf(abs(d)))
        return -ln(prior) - ln(max(tail, 1e-12))
    }

    fun normalCdf(x: Double) = 0.5 * (1 + erf(x / sqrt(2.0)))

    // Piecewise rational approximation: erf directly for small |x|, via erfc above.
    fun erf(x: Double): Double {
        val ax = abs(x)
        if (ax <= 0.46875) {
            val z = x * x
            val p = (((A[4] * z + A[0]) * z + A[1]) * z + A[2]) * z + A[3]
            val q = (((z + B[0]) * z + B[1]) * z + B[2]) * z + B[3]
            return x * p / q
        }
        // For |x| of 6 or more, erf is taken as exactly 1.
        val y = if (ax < 4.0) {
            var p = C[8] * ax
            var q = ax
            for (i in 0 until 7) {
                p = (p + C[i]) * ax
                q = (q + D[i]) * ax
            }
            val erfc = (p + C[7]) / (q + D[7]) * exp(-ax * ax)
            1 - erfc
        } else if (ax < 6.0) {
            val z = 1 / (ax * ax)
            var p = P[5] * z
            var q = z
            for (i in 0 until 4) {
                p = (p + P[i]) * z
                q = (q + Q[i]) * z
            }
            var erfc = z * (p + P[4]) / (q + Q[4])
            erfc = (1 / sqrt(PI) - erfc) / ax
            1 - erfc * exp(-ax * ax)
        } else {
            1.0
        }
        // erf is odd, so the sign of x is restored on the magnitude-based result.
        return if (x < 0.0) -y else y
    }

    private fun bestPath(
        source: List<Double>,
        target: List<Double>,
        forbidding: Bead?,
    ): kotlin.Pair<List<Bead>, Double>? {
        val n = source.size
        val m = target.size
        // cost[i][j] holds the cheapest way to align the first i source and the first j target
        // sentences. backI and backJ record the step that reached each cell.
        val cost = Array(n + 1) { DoubleArray(m + 1) { Double.POSITIVE_INFINITY } }
        val backI = Array(n + 1) { IntArray(m + 1) }
        val backJ = Array(n + 1) { IntArray(m + 1) }
        cost[0][0] = 0.0
        // Every step only increases i and j, so row-major order finishes each cell before any cell
        // extends from it.
        for (i in 0..n) for (j in 0..m) {
            val current = cost[i][j]
            if (current == Double.POSITIVE_INFINITY) continue
            for ((rows, columns) in arrayOf(1 to 1, 2 to 1, 1 to 2)) {
                if (i + rows > n || j + columns > m) continue
                val bead = Bead(i until i + rows, j until j + columns)
                // Data-class equality excludes only the bead at that exact position; the same
                // shape elsewhere is still allowed.
                if (bead == forbidding) continue
                val deviation = delta(bead.sourceLength(source), bead.targetLength(target))
                val candidate = current +
                    cost(deviation, if (bead.isMerge) MERGE_PRIOR else ONE_TO_ONE_PRIOR)
                if (candidate < cost[i + rows][j + columns]) {
                    cost[i + rows][j + columns] = candidate
                    backI[i + rows][j + columns] = rows
                    backJ[i + rows][j + columns] = columns
                }
            }
        }
        if (cost[n][m] == Double.POSITIVE_INFINITY) return null
        val beads = mutableListOf<Bead>()
        var i = n
        var j = m
        while (i > 0 || j > 0) {
            val rows = backI[i][j]
            val columns = backJ[i][j]
            // A cell with no recorded step ends the walk with null instead of looping forever.
            if (rows <= 0 && columns <= 0) return null
            beads += Bead(i - rows until i, j - columns until j)
            i -= rows
            j -= columns
        }
        // The backtrack collects beads from the end, so reversing them restores source order.
        beads.reverse()
        return beads to cost[n][m]
    }
}

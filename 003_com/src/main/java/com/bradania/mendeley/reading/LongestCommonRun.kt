/*
 * Returns the length of the longest contiguous stretch of values that appears in both arrays, by
 * dynamic programming over pairs of end positions. For example, with a = [1, 2, 3] and b = [2, 3,
 * 4], the shared stretch [2, 3] gives 2.
 */
package com.bradania.mendeley.reading

/** Longest run of identical adjacent scalars shared by `a` and `b` (rolling 2-row DP). */
internal fun DocumentStructureEstimator.Companion.longestCommonRun(a: IntArray, b: IntArray): Int {
    if (a.isEmpty() || b.isEmpty()) return 0
    // Index 0 of each row stays 0, so a match at j = 0 starts a new run of length 1.
    var previous = IntArray(b.size + 1)
    var current = IntArray(b.size + 1)
    var best = 0
    for (i in a.indices) {
        val ai = a[i]
        for (j in b.indices) {
            if (ai == b[j]) {
                // previous[j] holds the run ending at a[i - 1] and b[j - 1], so a match extends
                // the diagonal.
                val value = previous[j] + 1
                current[j + 1] = value
                if (value > best) best = value
            } else {
                current[j + 1] = 0
            }
        }
        // Swapping the two rows instead of allocating keeps memory at two rows of b.size + 1;
        // stale cells in the reused row are always overwritten before they are read.
        val swap = previous
        previous = current
        current = swap
    }
    return best
}

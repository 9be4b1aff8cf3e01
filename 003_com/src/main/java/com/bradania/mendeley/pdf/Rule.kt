/*
 * Describes a drawn line segment and joins pieces of one line into a single rule. A segment is
 * horizontal when its x span exceeds its y span, and at, from and to give its cross-axis position
 * and its extent along that axis.
 */
package com.bradania.mendeley.pdf

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

data class Rule(val x0: Float, val y0: Float, val x1: Float, val y1: Float, val thickness: Float) {
    /**
     * Equal spans, including a zero-length segment, count as vertical.
     */
    val isHorizontal get() = abs(y1 - y0) < abs(x1 - x0)
    val length get() = if (isHorizontal) abs(x1 - x0) else abs(y1 - y0)
    val at get() = if (isHorizontal) (y0 + y1) / 2 else (x0 + x1) / 2
    val from get() = if (isHorizontal) min(x0, x1) else min(y0, y1)
    val to get() = if (isHorizontal) max(x0, x1) else max(y0, y1)

    companion object {
        /** Joins axis-aligned segments that lie on one line and touch into one rule. */
        fun fold(rules: List<Rule>, tolerance: Float = 1f): List<Rule> {
            val result = ArrayList<Rule>()
            for (rule in rules.sortedWith(compareBy({ !it.isHorizontal }, { it.at }, { it.from }))) {
                val last = result.lastOrNull()
                // Sorting puts neighbours together, so each rule is checked only against the last
                // kept one; horizontals at y 10 spanning 0 to 5 and 5.5 to 9 join as 0 to 9.
                if (last != null && last.isHorizontal == rule.isHorizontal && abs(last.at - rule.at) <= tolerance &&
                    rule.from <= last.to + tolerance && rule.to >= last.from - tolerance
                ) {
                    val from = min(last.from, rule.from)
                    val to = max(last.to, rule.to)
                    val at = (last.at + rule.at) / 2
                    result[result.lastIndex] = if (rule.isHorizontal)
                        Rule(from, at, to, at, max(last.thickness, rule.thickness))
                    else Rule(at, from, at, to, max(last.thickness, rule.thickness))
                } else result.add(rule)
            }
            return result
        }
    }
}

package com.bradania.mendeley.annotations

import com.bradania.zotero.annotations.AnnotationKind
import kotlin.math.max
import kotlin.math.min

object EraserMarkHit {

    /** Only text-markup kinds can be erased; see [AnnotationKind.isTextMarkup]. */
    fun erases(kind: String): Boolean = AnnotationKind.isTextMarkup(kind)

    /**
     * Which of [rows] the swipe drawn over [pageIndex] deletes.
     *
     * Ids in [skipped] are never returned. [scope] decides which rows the
     * eraser may take at all.
     */
    fun crossed(
        path: FloatArray,
        pageIndex: Int,
        rows: List<StoredHighlight>,
        skipped: Set<String> = emptySet(),
        scope: Scope = Scope.EVERYTHING,
    ): List<String> {
        // A single point needs both coordinates; shorter paths erase nothing.
        if (path.size < 2) return emptyList()
        val reach = Reach.of(path)
        // A set keeps first-seen order from rows and drops ids repeated across rows, so each id is
        // returned once.
        val chosen = LinkedHashSet<String>()
        rows.forEach { row ->
            if (row.pageIndex == pageIndex &&
                row.id !in chosen &&
                erases(row.kind) &&
                row.id !in skipped &&
                scope.takes(row) &&
                row.pageRects.any { rect ->
                    reach.mayMeet(rect.left, rect.top, rect.right, rect.bottom) &&
                        crosses(path, rect.left, rect.top, rect.right, rect.bottom)
                }
            ) {
                chosen += row.id
            }
        }
        return chosen.toList()
    }

    /**
     * Which rows the eraser may delete. Outside a group library every row;
     * inside one, only rows without a [StoredHighlight.remoteKey] and rows
     * whose author profile id equals [me].
     */
    data class Scope(
        val isGroupLibrary: Boolean = false,
        val me: String? = null,
    ) {
        fun takes(row: StoredHighlight): Boolean {
            if (!isGroupLibrary) return true
            val key = row.remoteKey
            // A row with no remote key, null or empty, is always erasable, even in a group
            // library.
            if (key.isNullOrEmpty()) return true
            val profile = row.authorProfileId
            // Without both ids the row cannot be shown to be the user's own, so it stays.
            if (me.isNullOrEmpty() || profile.isNullOrEmpty()) return false
            return profile == me
        }

        companion object {
            val EVERYTHING = Scope()
        }
    }

    /** Whether any segment of the open poly-line passes into the rectangle. */
    fun crosses(path: FloatArray, x0: Float, y0: Float, x1: Float, y1: Float): Boolean {
        if (path.size < 2) return false
        // A lone point is tested as a zero-length segment, so tapping inside a rectangle still
        // counts.
        if (path.size < 4) {
            return segmentMeets(
                path[0], path[1],
                path[0], path[1],
                x0, y0, x1, y1,
            )
        }
        var n = 0
        // Steps by one point, so segments overlap: points 0–1, 1–2 and so on; a trailing odd float
        // is ignored.
        while (n < path.size - 3) {
            if (segmentMeets(
                    path[n], path[n + 1],
                    path[n + 2], path[n + 3],
                    x0, y0, x1, y1,
                )
            ) return true
            n += 2
        }
        return false
    }

    /**
     * Whether the segment a–b meets the rectangle, by Liang–Barsky clipping.
     * Non-finite coordinates never meet.
     */
    fun segmentMeets(ax: Float, ay: Float, bx: Float, by: Float,
        x0: Float, y0: Float, x1: Float, y1: Float,
    ): Boolean {
        val left = kotlin.math.min(x0, x1); val right = kotlin.math.max(x0, x1)
        val top = kotlin.math.min(y0, y1); val bottom = kotlin.math.max(y0, y1)
        // Any NaN or infinity in the rectangle or segment makes it miss rather than poison the
        // clip parameters.
        if (!(left.isFinite() && right.isFinite() && top.isFinite() && bottom.isFinite())) return false
        if (!(ax.isFinite() && ay.isFinite() && bx.isFinite() && by.isFinite())) return false
        val dx = bx - ax
        val dy = by - ay
        var enter = 0f
        var leave = 1f
        // Each pair bounds one edge: left, right, top, bottom; t in [0, 1] spans a to b.
        val ps = floatArrayOf(-dx, dx, -dy, dy)
        val qs = floatArrayOf(ax - left, right - ax, ay - top, bottom - ay)
        for (k in 0 until 4) {
            val p = ps[k]
            val q = qs[k]
            // Parallel to this edge: the segment misses if it starts outside it, otherwise the
            // edge never limits it.
            if (p == 0f) {
                if (q < 0f) return false
                continue
            }
            // From (0,0) to (10,0) against x 5..8, the left edge gives enter 0.5 and the right
            // leave 0.8, so they meet.
            val t = q / p
            if (p < 0f) {
                if (t > leave) return false
                enter = max(enter, t)
            } else {
                if (t < enter) return false
                leave = min(leave, t)
            }
        }
        return enter <= leave
    }

    /** The box the swipe can reach, for dismissing rectangles before any segment
     *  is looked at: every crossing rectangle is inside it. */
    internal class Reach(
        private val minX: Float, private val minY: Float,
        private val maxX: Float, private val maxY: Float,
    ) {
        fun mayMeet(x0: Float, y0: Float, x1: Float, y1: Float): Boolean =
            kotlin.math.min(x0, x1) <= maxX && kotlin.math.max(x0, x1) >= minX &&
                kotlin.math.min(y0, y1) <= maxY && kotlin.math.max(y0, y1) >= minY

        companion object {
            fun of(path: FloatArray): Reach {
                // With no complete pair the box stays inverted and mayMeet always returns false.
                var minX = Float.POSITIVE_INFINITY
                var minY = Float.POSITIVE_INFINITY
                var maxX = Float.NEGATIVE_INFINITY
                var maxY = Float.NEGATIVE_INFINITY
                var n = 0
                while (n < path.size - 1) {
                    minX = kotlin.math.min(minX, path[n]); maxX = kotlin.math.max(maxX, path[n])
                    minY = kotlin.math.min(minY, path[n + 1]); maxY = kotlin.math.max(maxY, path[n + 1])
                    n += 2
                }
                return Reach(minX, minY, maxX, maxY)
            }
        }
    }
}

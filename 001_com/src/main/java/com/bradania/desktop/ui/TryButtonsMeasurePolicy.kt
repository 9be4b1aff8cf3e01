package com.bradania.desktop.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp

/**
 * Lays the try chips out as one row when they fit, or one chip per line when
 * the row would not fit, every wrapped line as wide as the widest chip.
 */
private object TryButtonsMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Returning early matters because max() on an empty width list would throw further down.
        if (measurables.isEmpty()) {
            return layout(0, 0) {}
        }
        // gap between neighbours in a row, and between wrapped lines
        val horizontalSpacing = 8.dp.roundToPx()
        val verticalSpacing = 6.dp.roundToPx()

        // each chip's own width if the row were unbounded
        val intrinsic = measurables.map { it.maxIntrinsicWidth(Int.MAX_VALUE) }
        // An unbounded width always counts as fitting. Example: chips of 40 and 50 px with an 8 px
        // gap need 98 px, so they stay on one line when maxWidth is at least 98.
        val fitsOneLine =
            !constraints.hasBoundedWidth ||
                intrinsic.sum() + horizontalSpacing * (intrinsic.size - 1) <= constraints.maxWidth
        // one line: each chip keeps its own width
        //
        // wrapped: every chip gets the width of the widest one, but no line is
        // wider than the available width
        val widths =
            if (fitsOneLine) {
                intrinsic
            } else {
                // Capping at maxWidth keeps a chip wider than the available space from pushing the
                // layout past its constraints.
                List(intrinsic.size) { minOf(intrinsic.max(), constraints.maxWidth) }
            }

        // every chip is measured at the tallest chip's height
        val cellHeight =
            measurables.indices.maxOf { index ->
                measurables[index].minIntrinsicHeight(widths[index])
            }
        val placeables =
            measurables.mapIndexed { index, measurable ->
                measurable.measure(
                    Constraints.fixed(
                        width = widths[index],
                        height = cellHeight,
                    ),
                )
            }

        // In a row, width is the chip widths plus the gaps between them. When wrapped, it is the
        // shared cell width.
        val measureWidth = if (fitsOneLine) widths.sum() + horizontalSpacing * (widths.size - 1) else widths.max()
        // Example: three wrapped chips of height 20 give 3 * 20 + 2 * 6 = 72 px.
        val measureHeight = if (fitsOneLine) cellHeight else cellHeight * placeables.size + verticalSpacing * (placeables.size - 1)
        return layout(
            constraints.constrainWidth(measureWidth),
            constraints.constrainHeight(measureHeight),
        ) {
            var x = 0
            var y = 0
            placeables.forEach { placeable ->
                placeable.place(x, y)
                // Only one axis advances: a row moves right and a wrapped column moves down, so x
                // stays 0 when wrapped.
                if (fitsOneLine) {
                    x += placeable.width + horizontalSpacing
                } else {
                    y += placeable.height + verticalSpacing
                }
            }
        }
    }
}

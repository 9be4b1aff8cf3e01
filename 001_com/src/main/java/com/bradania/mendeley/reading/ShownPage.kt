/*
 * Remaps a text line's coordinates into the upright frame of a page shown turned by quarter turns,
 * measured from the page box's edges. `of` builds an instance only for one to three turns and a
 * non-empty box; `upright` then returns a remapped copy of each line.
 */
package com.bradania.mendeley.reading

internal class ShownPage(val quarterTurns: Int, val box: Box) {
    /**
     * Two turns keep the box's height vertical; one or three turns make the width the vertical
     * extent.
     */
    val shownHeight: Float
        get() = if (quarterTurns == 2) box.height else box.width

    /** Maps the line's coordinates into the upright frame of the shown page. */
    fun upright(line: DocumentStructureEstimator.Line): DocumentStructureEstimator.Line {
        // Ordering the edges first lets input lines whose top and bottom are swapped map the same
        // way.
        val top = minOf(line.top, line.bottom)
        val bottom = maxOf(line.top, line.bottom)
        // The list holds left, right, bottom, top. With one turn, minY 10, maxX 100, top 20,
        // bottom 30, left 40, right 60: left 10, right 20, bottom 40, top 60.
        val values = when (quarterTurns.mod(4)) {
            1 -> listOf(top - box.minY, bottom - box.minY, box.maxX - line.right, box.maxX - line.left)
            2 -> listOf(box.maxX - line.right, box.maxX - line.left, box.maxY - bottom, box.maxY - top)
            else -> listOf(box.maxY - bottom, box.maxY - top, line.left - box.minX, line.right - box.minX)
        }
        return DocumentStructureEstimator.Line(
            line.pageIndex, shownHeight, line.text,
            left = values[0], top = values[3], right = values[1], bottom = values[2],
            fontSize = line.fontSize, isBold = line.isBold, fontName = line.fontName,
            startCharIndex = line.startCharIndex, mathFontRatio = line.mathFontRatio,
            significantSizes = line.significantSizes, joinsNext = line.joinsNext
        ).also { copy ->
            copy.scriptRuns = line.scriptRuns
            // These fields are assigned after construction, so each is copied separately onto the
            // new line.
            copy.labelFace = line.labelFace
            copy.endFace = line.endFace
            copy.faceRuns = line.faceRuns
            copy.styleRole = line.styleRole
            copy.pdfInserted = line.pdfInserted
            copy.pdfOmitted = line.pdfOmitted
            copy.artifact = line.artifact
        }
    }

    companion object {
        /**
         * Zero turns, turns outside 1..3, a null box or a box with zero or negative width or
         * height give null.
         */
        fun of(shownTurns: Int, box: Box?): ShownPage? =
            if (shownTurns in 1..3 && box != null && box.width > 0f && box.height > 0f) ShownPage(shownTurns, box) else null
    }
}

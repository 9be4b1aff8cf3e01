package com.bradania.mendeley.annotations

/**
 * Anchors a stored annotation on the PDF page: pulls the anchor point out of an annotation's
 * PDF-space positions, and tests whether a PDF-space y lands on its text (with a vertical
 * tolerance).
 *
 * It only ever reads geometry.
 */
object ReadingAnnotationAnchor {

    /** The vertical tolerance, in PDF points, for "this point lies on that text". */
    const val VERTICAL_TOLERANCE: Double = 12.0

    /** True when `y` lies within [VERTICAL_TOLERANCE] of the rect's vertical span `(minY..maxY)`;
     * a rect with no positive extent on either axis never owns a point. */
    fun owns(y: Double, minX: Double, minY: Double, maxX: Double, maxY: Double): Boolean {
        // The rect's height and width, each measured independently.
        val rectHeight = maxY - minY
        // Only one positive axis is needed, so a zero-height but wide rect still owns points
        // within the tolerance band.
        val rectWidth = maxX - minX
        // No positive extent on either axis means there is no usable box to test.
        if (!(rectHeight > 0) && !(rectWidth > 0)) return false
        // Test only the vertical axis, within the ± tolerance.
        return y >= minY - VERTICAL_TOLERANCE && y <= maxY + VERTICAL_TOLERANCE
    }

    /** The kind whose anchor is a single point with no extent. */
    const val STICKY_NOTE = "sticky_note"

    /** The PDF-space anchor point to render an annotation at: the centre of its first position's rect, or
     * the origin when it has no positions. */
    fun anchorPoint(positions: List<AnnotationPosition>): Pair<Double, Double> {
        // The first position's normalized rect.
        val r = positions.firstOrNull()?.let { PdfRect.of(it) } ?: return 0.0 to 0.0
        // The rect's centre.
        return (r.minX + r.maxX) / 2 to (r.minY + r.maxY) / 2
    }

    /** True for a kind that anchors to a point with no text extent: a `sticky_note`. */
    fun isPointAnchored(kind: String): Boolean = kind == STICKY_NOTE
}

package com.bradania.zotero.pdf.ocr

/**
 * Axis-aligned rectangle given by its minimum and maximum coordinates.
 */
data class OcrRect(
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double,
) {
    // Clamped at zero for inverted bounds.
    val width: Double get() = maxOf(0.0, maxX - minX)
    /**
     * An inverted rectangle yields zero height, so derived areas are never negative.
     */
    val height: Double get() = maxOf(0.0, maxY - minY)
}

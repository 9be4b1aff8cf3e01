package com.bradania.mendeley.pdf

import android.util.Size

/**
 * A single page's mapping from PDF user space to on-screen pixels.
 */
data class PdfViewport(
    val pageIndex: Int,
    val scale: Float,
    val offsetX: Float,
    val offsetY: Float,
    /** Viewport dimensions, in pixels. */
    val width: Int,
    val height: Int,
) {
    companion object {
        /** Fit the whole page inside [viewWidth] x [viewHeight], centred. */
        fun fit(pageIndex: Int, pageSize: Size, viewWidth: Int, viewHeight: Int): PdfViewport {
            // The smaller ratio makes the whole page fit. For example, a 600x800 page in a 300x800
            // view gives a scale of min(0.5, 1.0) = 0.5.
            val scale = minOf(viewWidth.toFloat() / pageSize.width, viewHeight.toFloat() / pageSize.height)
            val w = pageSize.width * scale
            val h = pageSize.height * scale
            return PdfViewport(
                pageIndex = pageIndex,
                scale = scale,
                offsetX = -(viewWidth - w) / 2f,
                offsetY = -(viewHeight - h) / 2f,
                width = viewWidth,
                height = viewHeight,
            )
        }
    }
}

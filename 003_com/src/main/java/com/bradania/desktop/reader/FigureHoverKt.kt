/*
 * Renders the region of a held figure mention by passing the page, region and 1.6 times density to
 * the reader state.
 */
package com.bradania.desktop.reader

import android.graphics.RectF

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Render the figure region for a held mention at 1.6 times the display density.
 */
suspend fun renderHeldFigure(
    state: ReaderState,
    page: Int,
    region: RectF,
    density: Float,
): ImageBitmap? {
    return state.renderRegion(page, region, 1.6f * density)
}

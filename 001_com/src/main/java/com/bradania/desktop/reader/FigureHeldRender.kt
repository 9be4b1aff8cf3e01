package com.bradania.desktop.reader

import android.graphics.RectF

import androidx.compose.ui.graphics.ImageBitmap

/** Renders a held figure's region at 1.6 times the screen density. */
internal suspend fun renderFigureHeld(state: ReaderState, page: Int, region: RectF, density: Float): ImageBitmap? =
    state.renderRegion(page, region, 1.6f * density)

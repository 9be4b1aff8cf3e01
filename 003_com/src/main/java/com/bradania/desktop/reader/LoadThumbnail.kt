package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

/** Loads the thumbnail of [page] at [widthPx] and stores it in [imageDelegate]. */
internal class LoadThumbnail(
    private val state: ReaderState,
    private val page: Int,
    private val widthPx: Int,
    private val imageDelegate: MutableState<ImageBitmap?>,
) {

    /** Renders the thumbnail and writes the result into the image state. */
    suspend operator fun invoke() {
        // Suspends until rendering finishes; a cancelled call leaves the stored image unchanged.
        val img = state.thumbnail(pageIndex = page, widthPx = widthPx)
        // A null result overwrites any previously stored thumbnail.
        imageDelegate.value = img
    }
}

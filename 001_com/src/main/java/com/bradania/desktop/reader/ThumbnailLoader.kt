package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

// Loads one page's thumbnail and publishes it into the page's image state.
suspend fun loadThumbnail(
    state: ReaderState,
    page: Int,
    widthPx: Int,
    withoutFileAnnotations: Boolean,
    image: MutableState<ImageBitmap?>,
) {
    // The image state is assigned only after thumbnail returns; if it throws or the coroutine is
    // cancelled, the previous value stays.
    val bitmap = state.thumbnail(page, widthPx, withoutFileAnnotations)
    image.value = bitmap
}

package com.bradania.desktop.reading

import androidx.compose.ui.graphics.ImageBitmap

import com.bradania.desktop.export.ImageFiles

/** PNG-encode the figure image. */
internal suspend fun figureBytes(image: ImageBitmap): ByteArray =
    ImageFiles.pngBytes(image)

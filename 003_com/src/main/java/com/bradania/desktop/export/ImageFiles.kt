package com.bradania.desktop.export

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/** Image encoding for saved and copied figures. */
object ImageFiles {
    /** [image] as PNG bytes. */
    fun pngBytes(image: ImageBitmap): ByteArray =
        Image.makeFromBitmap(image.asSkiaBitmap()).encodeToData(EncodedImageFormat.PNG)?.bytes
            ?: throw IllegalStateException("PNG encoding failed")
}

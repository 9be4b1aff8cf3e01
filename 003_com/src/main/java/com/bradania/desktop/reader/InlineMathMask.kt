/*
 * Turns a rendered inline equation into an alpha mask: copies its pixels into an array, masks them
 * in place, and rebuilds a Compose bitmap.
 */
package com.bradania.desktop.reader

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.bradania.mendeley.reading.InlineMath
import java.awt.image.BufferedImage

/** Reduces one inline equation render to an alpha mask. */
internal fun applyInlineMathMask(render: ImageBitmap): ImageBitmap {
    val pixels = IntArray(render.width * render.height)
    render.readPixels(pixels)
    // The array is changed in place, so setRGB below writes the masked values.
    InlineMath.toAlphaMask(pixels)
    val out = BufferedImage(render.width, render.height, BufferedImage.TYPE_INT_ARGB)
    out.setRGB(0, 0, render.width, render.height, pixels, 0, render.width)
    return out.toComposeImageBitmap()
}

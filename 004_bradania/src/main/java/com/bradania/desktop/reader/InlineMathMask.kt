/*
 * Turns a rendered inline-math bitmap into a mask image: its pixels are read into an array,
 * rewritten in place by the alpha-mask conversion, and then copied into an ARGB image that is
 * converted back to a Compose bitmap.
 */
package com.bradania.desktop.reader

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.bradania.mendeley.reading.InlineMath

import java.awt.image.BufferedImage

internal fun inlineMathMask(render: ImageBitmap): ImageBitmap {
    // One Int per pixel in row-major order.
    val pixels = IntArray(render.width * render.height)
    render.readPixels(pixels)
    InlineMath.toAlphaMask(pixels)
    val img = BufferedImage(render.width, render.height, BufferedImage.TYPE_INT_ARGB)
    // The scan size equals the width, so rows are read back packed, matching the array filled
    // above.
    img.setRGB(0, 0, render.width, render.height, pixels, 0, render.width)
    return img.toComposeImageBitmap()
}

package com.bradania.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.awt.image.BufferedImage

/**
 * QR code rendering with ZXing. The matrix is built as black modules on a white background with a
 * 2-module quiet zone; the result can be converted to a Compose [ImageBitmap].
 */
object QrImage {

    /** Quiet-zone width in modules on each side. */
    const val QUIET_MODULES = 2

    /**
     * Renders [text] as a QR of roughly [pixels] × [pixels]; returns null if encoding fails.
     */
    fun bitmap(text: String, pixels: Int): ImageBitmap? =
        matrix(text, pixels)?.toComposeImageBitmap()

    /**
     * Encodes [text] to an RGB [BufferedImage], black modules on white with a 2-module quiet zone,
     * rendered at roughly [pixels] square. Null on any failure (e.g. data too long for the
     * requested size), so the UI degrades silently rather than crashing.
     */
    fun matrix(text: String, pixels: Int): BufferedImage? = runCatching {
        // Level M with a 2-module margin; UTF-8 is set so non-ASCII text encodes rather than
        // failing or being mangled.
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to QUIET_MODULES,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // ZXing scales modules to fill the requested size, so the matrix may be larger than pixels
        // when the data needs more modules than fit.
        val bitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, pixels, pixels, hints)
        BufferedImage(bitMatrix.width, bitMatrix.height, BufferedImage.TYPE_INT_RGB).also { image ->
            for (y in 0 until bitMatrix.height) {
                for (x in 0 until bitMatrix.width) {
                    // TYPE_INT_RGB has no alpha, so the plain 0x000000 and 0xFFFFFF values give
                    // opaque black and white.
                    image.setRGB(x, y, if (bitMatrix[x, y]) 0x000000 else 0xFFFFFF)
                }
            }
        }
    }.getOrNull()
}

package com.bradania.desktop.ocr

import com.bradania.zotero.pdf.ocr.PxRect

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage

/** A canned bitmap with known text and a known ink bounding box. */
class SyntheticPage private constructor(val image: OcrImage, val textBox: PxRect) {
    companion object {
        /**
         * Render [text] on a white bitmap in BGRA byte layout. The text box is the
         * visual bounding box of the drawn ink.
         */
        fun draw(
            text: String,
            widthPx: Int = 1530, // about 612 pt at 2.5x
            heightPx: Int = 400,
            pointSize: Float = 12f,
            scale: Float = 2.5f,
        ): SyntheticPage {
            // ARGB is used so getRGB returns packed pixels whose bytes bgra can split directly.
            val raster = BufferedImage(widthPx, heightPx, BufferedImage.TYPE_INT_ARGB)
            val g = raster.createGraphics()
            try {
                g.color = Color.WHITE
                g.fillRect(0, 0, widthPx, heightPx)
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                g.color = Color.BLACK
                // Font size is in pixels, so 12 pt at 2.5x draws with a 30 px font.
                g.font = Font("SansSerif", Font.PLAIN, 1).deriveFont(pointSize * scale)
                // Fixed left margin; the box is offset by this origin and the baseline below.
                val x = 180f
                val y = heightPx / 2f
                g.drawString(text, x, y)
                // Visual bounds are relative to the baseline origin, so minY is negative for ink
                // above it.
                val ink: Rectangle2D = g.font.createGlyphVector(g.fontRenderContext, text).visualBounds
                val box = PxRect(x + ink.minX, y + ink.minY, x + ink.maxX, y + ink.maxY)
                return SyntheticPage(OcrImage(bgra(raster), widthPx, heightPx), box)
            } finally {
                g.dispose()
            }
        }

        fun bgra(raster: BufferedImage): ByteArray {
            val w = raster.width
            val h = raster.height
            // getRGB yields one packed ARGB int per pixel, row by row, w pixels per row.
            val pixels = raster.getRGB(0, 0, w, h, null, 0, w)
            val out = ByteArray(w * h * 4)
            for (i in pixels.indices) {
                val p = pixels[i]
                // Blue sits in the low byte, so the output is B, G, R, A per pixel.
                out[i * 4] = (p and 0xFF).toByte() // B
                out[i * 4 + 1] = (p shr 8 and 0xFF).toByte() // G
                out[i * 4 + 2] = (p shr 16 and 0xFF).toByte() // R
                // ushr keeps alpha as an unsigned 0..255 value before narrowing.
                out[i * 4 + 3] = (p ushr 24).toByte() // A
            }
            return out
        }
    }
}

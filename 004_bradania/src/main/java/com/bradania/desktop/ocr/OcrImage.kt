package com.bradania.desktop.ocr

/**
 * Pixels to recognise, as BGRA bytes, rows top to bottom.
 */
class OcrImage(
    /** `width * height * 4` bytes, tightly packed, no row padding. */
    val bgra: ByteArray,
    val width: Int,
    val height: Int,
) {
    /**
     * Packed BGRA is four bytes per pixel, so a 3 × 2 image needs exactly 24 bytes; zero or
     * negative sizes are rejected.
     */
    init {
        require(width > 0 && height > 0 && bgra.size == width * height * 4) {
            "BGRA image of $width × $height needs ${width * height * 4} bytes"
        }
    }
}

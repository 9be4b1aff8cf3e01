package com.bradania.mendeley.translation

/**
 * One quad of a block, with its page index 0-based.
 */
class OverlayLine(
    val pageIndex: Int,
    val rect: PdfRect,
    val utf16Length: Int?,        // OverlayAst: UTF-16 length, when given
    val fontSize: Float?,
)

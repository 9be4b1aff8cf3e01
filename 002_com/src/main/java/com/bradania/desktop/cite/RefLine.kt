package com.bradania.desktop.cite

import android.graphics.RectF
import com.bradania.zotero.reading.LinePdfMap

/**
 * A laid-out line tagged with the block it came from, together with the
 * mapping between its [text] and the PDF block text.
 */
internal class RefLine(

    val blockId: String,
    val blockOrder: Int,
    val text: String,

    /** Where [text] begins within the block text. */
    val blockOffset: Int,

    val pageIndex: Int,
    val rect: RectF,

    /** Block text index of this entry's first character in the PDF line text. */
    val pdfStart: Int,

    val firstOfBlock: Boolean,

    /** Spaces the layout engine joined across and that exist only in [text]. */
    val insertedSpaces: List<Int> = emptyList(),

    /** PDF characters the layout engine dropped from [text]. */
    val omittedCharacters: List<Int> = emptyList(),
) {

    /** Block-text index at the end of the span covered by this entry. */
    val pdfEnd: Int
        get() = LinePdfMap.spanEnd(pdfStart, text.length, insertedSpaces, omittedCharacters)

    /** Block-text index immediately after this entry's text in the PDF. */
    val pdfAfterText: Int
        get() = LinePdfMap.endIndex(pdfStart, text.length, insertedSpaces, omittedCharacters)

    /** PDF block-text offset of the entry's final text unit. */
    val pdfOfLastUnit: Int
        get() = LinePdfMap.startIndex(pdfStart, text.length - 1, insertedSpaces, omittedCharacters)

    /**
     * Whether the line's first character steps right of the left margin of
     * the lines around it. Null until it has been settled.
     */
    var indented: Boolean? = null

    /** Whether a vertical gap wider than the line spacing precedes this line. */
    var gapAbove: Boolean = false

    /**
     * Whether this entry is a region fragment — several narrow columns read
     * left to right and concatenated without any real line breaks.
     */
    var fragment: Boolean = false
}

package com.bradania.desktop.cite

import android.graphics.RectF
import com.bradania.zotero.reading.LinePdfMap

/** One displayed line plus what it knows about blocks and paragraphs. */
internal class RefLine(
    val blockId: String,
    val blockOrder: Int,
    val text: String,
    val blockOffset: Int,
    val pageIndex: Int,
    val rect: RectF,
    val pdfStart: Int,
    val firstOfBlock: Boolean,
    val insertedSpaces: List<Int> = emptyList(),
    val omittedCharacters: List<Int> = emptyList(),
) {
    /**
     * These three derived offsets map display positions back to pdf offsets through the inserted
     * spaces and omitted characters.
     */
    val pdfEnd: Int
        get() = LinePdfMap.spanEnd(pdfStart, text.length, insertedSpaces, omittedCharacters)

    val pdfAfterText: Int
        get() = LinePdfMap.endIndex(pdfStart, text.length, insertedSpaces, omittedCharacters)

    /**
     * Position of the last displayed character, so callers can tell it apart from the end of the
     * span.
     */
    val pdfOfLastUnit: Int
        get() = LinePdfMap.startIndex(
            pdfStart = pdfStart,
            offset = text.length - 1,
            inserted = insertedSpaces,
            omitted = omittedCharacters,
        )

    /** Whether the line starts further in than its block's others do. */
    var indented: Boolean? = null

    /** Whether there is a gap above the line. */
    var gapAbove: Boolean = false

    var fragment: Boolean = false
}

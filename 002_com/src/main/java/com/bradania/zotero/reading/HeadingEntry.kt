package com.bradania.zotero.reading

/**
 * One outline candidate with its font size and any nesting taken from heading numbering.
 */
internal class HeadingEntry(
    val fontSize: Float,
    /** Nesting level from heading numbering, else null.  */
    val numberedLevel: Int?,
    val node: DocumentStructureEstimator.OutlineNode,
    /** Nesting depth assigned to this entry's number piece, or null. */
    val numberPieceDepth: Int? = null,
)

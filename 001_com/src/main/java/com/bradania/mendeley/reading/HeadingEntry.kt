package com.bradania.mendeley.reading

/**
 * One heading candidate: its outline node, its font size and, if its numbering gives one,
 * its explicit outline level.
 */
private class HeadingEntry(
    val fontSize: Float,
    val numberedLevel: Int?,
    val node: DocumentStructureEstimator.OutlineNode,
    /** Depth given by the pieces of the heading's number, if it has one. */
    val numberPieceDepth: Int? = null,
)

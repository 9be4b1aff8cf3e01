/*
 * Holds one parsed overlay block: id, kind string, UTF-16 text length, optional caption block id
 * and page-mapped lines.
 */
package com.bradania.mendeley.translation

/** One block of the overlay AST. */
class OverlayBlock(
    val id: String,
    val kind: String,
    val textLength: Int,
    val captionBlockId: String?,
    val lines: List<OverlayLine>,
) {
    /**
     * Kind values; OverlayAst leaves lines of figure, table and equation blocks out of its
     * line-height table.
     */
    companion object {
        const val PARAGRAPH = "paragraph"
        const val HEADING = "heading"
        const val CAPTION = "caption"
        const val FIGURE = "figure"
        const val TABLE = "table"
        const val EQUATION = "equation"
        const val REFERENCE = "reference"
    }
}

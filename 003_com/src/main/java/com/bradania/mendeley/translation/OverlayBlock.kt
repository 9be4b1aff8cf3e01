package com.bradania.mendeley.translation

class OverlayBlock(
    val id: String,
    val kind: String,             // OverlayAst kind: paragraph | caption | figure | table | equation
    val textLength: Int,          // extracted text length
    val captionBlockId: String?,  // id of the linked caption block, null when absent
    val lines: List<OverlayLine>,
) {
    /**
     * These are the values expected in kind; parse stores kind as given and does not check it
     * against them.
     */
    companion object {
        const val PARAGRAPH = "paragraph"
        const val CAPTION = "caption"
        const val FIGURE = "figure"
        const val TABLE = "table"
        const val EQUATION = "equation"
    }
}

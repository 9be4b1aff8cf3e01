package com.bradania.desktop.companion

/** Block-level content of a rich document: paragraphs, tables and rules. */
sealed interface RichBlock {
    data class Paragraph(
        val runs: List<RichRun>,
        val heading: Int = 0,
        val marker: String? = null,
        val level: Int = 0,
        val align: Align = Align.START,
        val rtl: Boolean = false,
    ) : RichBlock { val text: String get() = runs.joinToString("") { it.text } }
    data class Table(val rows: List<List<Cell>>) : RichBlock
    data object Rule : RichBlock

    /** A table cell: its paragraphs plus how many grid columns it spans. */
    data class Cell(val paragraphs: List<Paragraph>, val span: Int = 1)

    enum class Align { START, CENTER, END }
}

package com.bradania.desktop.companion

data class RichDocument(val blocks: List<RichBlock>, val textOnly: Boolean = false) {
    /** True when no paragraph has runs and no table has rows; rules never count as content. */
    val isEmpty: Boolean
        get() = blocks.none {
            // A document holding only rules, empty paragraphs or row-less tables counts as empty,
            // and so does an empty block list.
            when (it) {
                is RichBlock.Paragraph -> it.runs.isNotEmpty()
                is RichBlock.Table -> it.rows.isNotEmpty()
                RichBlock.Rule -> false
            }
        }
}

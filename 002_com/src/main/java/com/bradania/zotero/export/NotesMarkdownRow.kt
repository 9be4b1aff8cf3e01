package com.bradania.zotero.export

import android.graphics.RectF

import com.bradania.zotero.reader.AreaHighlightEdit

/**
 * Markdown lines for a single annotation row. A wordless area highlight is shown as a
 * placeholder line instead of disappearing.
 */
object NotesMarkdownRow {

    /** A highlight counts as an area highlight when it has no rects or its rects form an area shape. */
    fun isArea(kind: String, rects: List<RectF>): Boolean =
        kind == "highlight" && (rects.isEmpty() || AreaHighlightEdit.hasAreaShape(rects))

    /**
     * Lines for one annotation. [text] may be null or blank, in which case the row is
     * rendered as wordless.
     */
    fun lines(
        kind: String,
        text: String?,
        isArea: Boolean,
        comment: String?,
        link: String,
    ): List<String> {
        // A sticky note always yields exactly one line, even when its text is null, and never
        // carries a comment sub-line.
        if (kind == "sticky_note") return listOf("- \uD83D\uDCDD ${text.orEmpty()}$link")
        val wordless = text.isNullOrBlank()
        // One placeholder line for a wordless area row, with the comment as a sub-line.
        return if (wordless && (if (kind == "highlight") isArea else kind != "underline" && text == null)) {
            listOf("- (area highlight)$link") + under(comment)
        } else if (wordless) {
            // A wordless row that is not an area row keeps only its comment, and yields no lines
            // at all when the comment is null.
            listOfNotNull(comment?.let { "- \uD83D\uDCDD ${it.replace("\n", "\n  ")}$link" })
        } else if (kind == "underline") {
            listOf("- _${text}_$link") + under(comment)
        } else {
            listOf("- ==${text}==$link") + under(comment)
        }
    }

    /**
     * Continuation lines of a multi-line comment are indented four spaces so they stay inside the
     * nested list item.
     */
    private fun under(comment: String?): List<String> =
        listOfNotNull(comment?.let { "  - \uD83D\uDCDD ${it.replace("\n", "\n    ")}" })
}

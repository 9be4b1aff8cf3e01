package com.bradania.zotero.zotero

import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.mendeley.text.CjkText

/** One Zotero annotation as the app mirrors it: where it anchors, what it says. */
data class ZoteroAnnotationRow(
    val key: String,
    val fileId: String,
    val kind: String,
    val page: Int,
    val text: String?,
    val comment: String?,
    val color: String,
    val sortIndex: String? = null,
) {
    /** The trimmed text, or the trimmed comment when the text is missing or empty. */
    val words: String
        get() = listOfNotNull(text, comment).map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()

    /**
     * The marked text with spaces collapsed by [CjkText.collapseSpaces], or the
     * trimmed comment when there is no text.
     */
    val displayWords: String
        get() {
            // Only the text is collapsed; a comment fallback is just trimmed.
            val marked = text?.trim().orEmpty()
            return if (marked.isNotEmpty()) CjkText.collapseSpaces(marked) else comment?.trim().orEmpty()
        }

    /** The color as the app paints it — Zotero strings carry a leading #. */
    val colorArgb: Int
        get() {
            val hex = color.removePrefix("#")
            // Only the six-digit #rrggbb form is read; alpha or short forms fall back to yellow.
            // For example "#ff0000" becomes 0xFFFF0000.
            if (hex.length == 6) {
                hex.toIntOrNull(16)?.let { return 0xFF000000.toInt() or it }
            }
            return 0xFFFFD400.toInt()  // Zotero's default yellow
        }

    /**
     * This row as a sidebar note row. For sticky notes the comment becomes the
     * text; otherwise the comment is kept as the note.
     */
    fun noteRow(): StoredHighlight {
        // Sticky notes carry no marked text, so their comment is shown as the text instead.
        val note = kind == "sticky_note"
        return StoredHighlight(
            key = key,
            kind = kind,
            color = colorArgb,
            text = if (note) comment else text,
            tag = null,
            page = (page - 1).coerceAtLeast(0),
            rects = emptyList(),
            note = if (note) null else comment,
            externalId = key,
        )
    }
}

/*
 * Builds one Zotero note HTML file per bundle item, named from the item's title made safe for a
 * filename. Each note is wrapped in a schema-version 9 div and holds a title heading, an optional
 * short reference line and the item's note groups from NotesRendering. Quotes become highlight
 * spans carrying the annotation URI and color, and other notes become plain paragraphs; both end
 * with a page citation link.
 */
package com.bradania.zotero.export

import com.bradania.zotero.annotations.MarginStampNotes

/** Renders each item as a schema-9 Zotero note HTML file, filenames included. */
object ZoteroNoteHtmlRenderer {

    fun render(bundle: NotesBundle): List<RenderedNotesFile> =
        bundle.items.map { item ->
            RenderedNotesFile("${NotesRendering.safeFilename(item.title)}.html", render(item, bundle))
        }

    fun render(item: CslItem, bundle: NotesBundle): String = buildString {
        append("<div data-schema-version=\"9\">")
        append("<h1>").append(esc(item.title)).append("</h1>")
        NotesRendering.shortReference(item)?.let { ref ->
            append("<p>").append(esc(ref))
            item.zoteroSelectUri?.let { append(" <a href=\"").append(esc(it)).append("\">Zotero</a>") }
            append("</p>")
        }
        NotesRendering.groups(bundle, item.id).forEach { group ->
            group.title?.let { append("<h2>").append(esc(it)).append("</h2>") }
            group.notes.forEach { note ->
                val href = item.zoteroSelectUri ?: note.bradaniaUri
                val cite = "(<a href=\"${esc(href)}\">p. ${note.page}</a>)"
                if (note.isQuote()) {
                    val text = note.text
                    // A quote with null text gets no highlight paragraph, but its comment is still
                    // written below.
                    if (text != null) {
                        append("<p><span class=\"highlight\" data-annotation=\"")
                            .append(esc(note.bradaniaUri)).append("\">")
                        append("<span style=\"background-color: ").append(note.color).append("\">")
                            .append(esc(text)).append("</span></span> ").append(cite).append("</p>")
                    }
                    note.comment?.let { append("<p>").append(esc(it)).append("</p>") }
                } else {
                    // A non-quote note with null text writes nothing, and its comment is never
                    // shown.
                    note.text?.let {
                        append("<p>").append(esc(it)).append(" ").append(cite).append("</p>")
                    }
                }
            }
        }
        append("</div>")
    }

    private fun esc(s: String) = MarginStampNotes.escapeHtml(s)
}

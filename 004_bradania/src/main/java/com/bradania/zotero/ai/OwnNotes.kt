package com.bradania.zotero.ai

import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.zotero.ZoteroAnnotationRow

/**
 * Pure shaping of the library's own-note inventory into a capped grounding list.
 * [collect] takes the local highlights and the Zotero annotation rows, each paired
 * with its paper context.
 */
object OwnNotes {
    /** Default library-wide note cap. */
    const val LIMIT = 2000

    /** Paper context: attachment file id, document identity and display title. */
    data class Paper(val fileId: String, val documentId: String?, val groupId: String?, val title: String)

    /**
     * Splits an annotation into (note, quote). sticky_note/text: the note is the
     * `comment`, falling back to `text`, and there is no quote. Other kinds:
     * note = `comment`, quote = `text`. Blank values become null.
     */
    fun split(kind: String, text: String?, comment: String?): Pair<String?, String?> =
        if (kind == "sticky_note" || kind == "text") {
            /**
             * For sticky notes and text annotations a blank comment falls back to the text; for
             * example, comment "  " with text "Idea" gives note "Idea" and no quote.
             */
            val c = comment.clean()
            (c ?: text.clean()) to null
        } else {
            // A markup with only highlighted text yields a null note, so collect skips it.
            comment.clean() to text.clean()
        }

    /**
     * Local notes first (by paper title, file id, page, creation time; one per file
     * id and highlight id), then Zotero notes (by file id, page, sort index), stopping
     * at [limit]. Annotations without a note are skipped.
     */
    fun collect(
        local: List<Pair<Paper, StoredHighlight>>,
        zotero: List<Pair<Paper, ZoteroAnnotationRow>>,
        limit: Int = LIMIT,
    ): List<OwnNote> {
        // The limit is checked before each add, so a limit of 0 or less returns an empty list.
        val out = mutableListOf<OwnNote>()
        // Blank titles sort by file id instead, compared case-insensitively. distinctBy keeps the
        // first pair after sorting, so a duplicate highlight keeps its earliest-sorted entry.
        local
            .sortedWith(
                compareBy(String.CASE_INSENSITIVE_ORDER) { (paper, _): Pair<Paper, StoredHighlight> -> paper.title.trim().ifEmpty { paper.fileId } }
                    .thenBy { (paper, _) -> paper.fileId }
                    .thenBy { (_, highlight) -> highlight.pageIndex }
                    .thenBy { (_, highlight) -> highlight.createdAt ?: "" },
            )
            .distinctBy { (paper, highlight) -> paper.fileId to highlight.id }
            .forEach { (paper, highlight) ->
                if (out.size >= limit) return out
                val (note, quote) = split(highlight.kind, highlight.text, highlight.comment)
                // An annotation with no usable note is dropped and does not count toward the
                // limit.
                if (note == null) return@forEach
                out += OwnNote(
                    id = highlight.id,
                    fileId = paper.fileId,
                    documentId = paper.documentId,
                    groupId = paper.groupId,
                    paperTitle = paper.title,
                    page = highlight.pageIndex.coerceAtLeast(0),
                    note = note,
                    quote = quote,
                    kind = highlight.kind,
                    isFromZotero = false,
                    blockId = highlight.anchorBlockId,
                    remoteAnnotationId = highlight.remoteKey,
                )
            }
        // Zotero rows stay in the order of their file id, page and sort index, not the paper
        // title, so they never interleave with the local notes above. A missing sort index sorts
        // first as "".
        zotero
            .sortedWith(
                compareBy(
                    { (_, row) -> row.fileId },
                    { (_, row) -> row.page },
                    { (_, row) -> row.sortIndex ?: "" },
                ),
            )
            .forEach { (paper, row) ->
                if (out.size >= limit) return out
                val (note, quote) = split(row.kind, row.text, row.comment)
                if (note == null) return@forEach
                out += OwnNote(
                    id = row.key,
                    fileId = row.fileId,
                    documentId = paper.documentId,
                    groupId = paper.groupId,
                    paperTitle = paper.title,
                    page = (row.page - 1).coerceAtLeast(0),
                    note = note,
                    quote = quote,
                    kind = row.kind,
                    isFromZotero = true,
                    remoteAnnotationId = row.key, // no block anchor for Zotero notes
                )
            }
        return out
    }

    /**
     * Trims the value and maps null, empty or whitespace-only input to null.
     */
    private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
}

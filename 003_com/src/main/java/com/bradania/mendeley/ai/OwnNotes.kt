package com.bradania.mendeley.ai

import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.mendeley.MendeleyAnnotationRow

/**
 * The user's own notes and comments, gathered from local highlights and Mendeley annotations.
 */
object OwnNotes {

    /** Default ceiling on how many notes [collect] returns. */
    const val LIMIT = 2_000

    /** The paper a note belongs to. */
    data class Paper(
        val fileId: String,
        val documentId: String?,
        val groupId: String?,
        val filehash: String?,
        val title: String,
    )

    /** The user's own words, with the text they were written against when there is one. */
    data class Words(val note: String, val quote: String? = null)

    /**
     * The notes of these highlights and annotations that carry their own words.
     *
     * Local highlights come first, sorted by paper title (case-insensitively, falling back to the
     * file id), file id, page and creation time, with duplicates of the same file and id dropped;
     * Mendeley annotations follow. Collection stops once [limit] notes are gathered.
     */
    fun collect(
        local: List<Pair<Paper, StoredHighlight>>,
        mendeley: List<Pair<Paper, MendeleyAnnotationRow>>,
        limit: Int = LIMIT,
    ): List<OwnNote> {
        /**
         * Sorting before deduplication means the first copy in sort order wins when a file and id
         * repeat. A blank title sorts under its file id, so untitled papers do not all gather at
         * the front.
         */
        val inOrder = local
            .sortedWith(compareBy<Pair<Paper, StoredHighlight>, String>(String.CASE_INSENSITIVE_ORDER) { it.first.title.trim().ifEmpty { it.first.fileId } }
                .thenBy { it.first.fileId }
                .thenBy { it.second.pageIndex }
                .thenBy { it.second.createdAt.orEmpty() })
            .distinctBy { it.first.fileId to it.second.id }
        /**
         * The limit is checked before each row is added, so a limit of zero or less returns an
         * empty list and the result never holds more than the limit.
         */
        val out = mutableListOf<OwnNote>()
        for ((paper, row) in inOrder) {
            // Rows skipped for having no words do not count towards the limit.
            if (out.size >= limit) return out
            // A row with neither a comment nor sticky text is not a note of the user's own.
            val words = words(row) ?: continue
            out += OwnNote(
                id = row.id,
                fileId = paper.fileId,
                documentId = paper.documentId,
                groupId = paper.groupId,
                paperTitle = paper.title,
                page = row.pageIndex.coerceAtLeast(0),
                note = words.note,
                quote = words.quote,
                kind = row.kind,
                isFromMendeley = false,
                blockId = row.anchorBlockId,
                remoteAnnotationId = row.remoteKey,
                filehash = paper.filehash,
            )
        }
        // Remote-only annotations are identified by their Mendeley id, not a local row.
        for ((paper, row) in mendeley) {
            // Local notes fill the limit first, so Mendeley annotations are dropped before any
            // local highlight is.
            if (out.size >= limit) return out
            val words = words(row) ?: continue
            // Mendeley pages count from 1 and local page indexes from 0, so page 3 becomes index 2
            // and page 0 or below becomes 0.
            out += OwnNote(
                id = row.id,
                fileId = paper.fileId,
                documentId = row.documentId,
                groupId = paper.groupId,
                paperTitle = paper.title,
                page = (row.page - 1).coerceAtLeast(0),
                note = words.note,
                quote = words.quote,
                kind = row.kind,
                isFromMendeley = true,
                remoteAnnotationId = row.id,
                filehash = row.filehash ?: paper.filehash,
            )
        }
        return out
    }

    /** Kind of a local row whose text is the note itself. */
    private const val STICKY_NOTE = "sticky_note"

    /**
     * Return the user's own words in this highlight, or `null` when there are none.
     *
     * For a sticky note the note is its text; otherwise the note is the comment and the quote is
     * the highlighted text.
     */
    fun words(row: StoredHighlight): Words? = if (row.kind == STICKY_NOTE) {
        // A sticky note has no separate quote, because its text is the note itself.
        clean(row.text)?.let { Words(note = it) }
    } else {
        // The quote is the text the note was written about.
        clean(row.comment)?.let { Words(note = it, quote = clean(row.text)) }
    }

    /**
     * A Mendeley annotation yields only its text as the note and never carries a quote.
     */
    fun words(row: MendeleyAnnotationRow): Words? = clean(row.text)?.let { Words(it) }

    /** A comment that is only whitespace is no comment at all. */
    private fun clean(text: String?): String? = text?.trim()?.takeIf { it.isNotEmpty() }
}

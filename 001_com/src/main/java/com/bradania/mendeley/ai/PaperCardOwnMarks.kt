package com.bradania.mendeley.ai

import com.bradania.zotero.annotations.AnnotationKind
import com.bradania.mendeley.annotations.AnnotationSidecarStore
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.annotations.parseVisibleHighlights
import com.bradania.mendeley.mendeley.MendeleyAnnotationRow
import com.bradania.mendeley.text.CjkText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads everything the reader already captured as marks — the sidecar
 * when a local copy exists, else the Mendeley annotations.
 *
 * Only marks that carry text or a comment are included.
 */
object PaperCardOwnMarks {

    /** Marks shown at most; the rest are counted in [Shown.more]. */
    const val SHOWN_LIMIT = 5

    /** Longest mark text kept, in characters. */
    const val WORDS_LIMIT = 300

    /** Most Mendeley rows turned into marks. */
    const val READ_LIMIT = 500

    /**
     * @property marks the marks shown.
     * @property more marks left out beyond [SHOWN_LIMIT].
     */
    data class Shown(val marks: List<PaperCardOwnMark>, val more: Int)

    /**
     * The count of hidden marks never goes negative. 8 marks show 5 with more = 3, and 3 marks
     * show all with more = 0.
     */
    fun shown(marks: List<PaperCardOwnMark>): Shown = Shown(
        marks.take(SHOWN_LIMIT),
        (marks.size - SHOWN_LIMIT).coerceAtLeast(0),
    )

    /**
     * Sorting by page before distinctBy means a repeated id keeps its lowest-page row.
     */
    fun fromLocal(rows: List<StoredHighlight>): List<PaperCardOwnMark> = rows
        .sortedBy { it.pageIndex }
        .distinctBy { it.id }
        .mapNotNull { row ->
            mark(
                id = row.id,
                kind = row.kind,
                page = row.pageIndex + 1,
                text = row.text,
                comment = row.comment,
                colorArgb = row.colorArgb,
                createdAt = row.createdAt,
            )
        }
        .let { ordered(it) }

    /**
     * Rows are sorted by page, then by descending top, and capped at READ_LIMIT before conversion.
     * The row's text becomes the remark, so only text-markup kinds with no underlined text keep a
     * Mendeley row when its text is blank.
     */
    fun fromMendeley(
        rows: List<MendeleyAnnotationRow>,
        documentId: String,
    ): List<PaperCardOwnMark> = rows
        .filter { it.documentId == documentId }
        .sortedWith(compareBy<MendeleyAnnotationRow>({ it.page }, { -it.top }))
        .take(READ_LIMIT)
        .mapIndexedNotNull { index, row ->
            mark(
                id = row.id,
                kind = row.kind,
                page = row.page,
                text = null,
                comment = row.text,
                colorArgb = row.colorArgb,
                // Keeps the page-and-top sort above from being undone
                // by [ordered].
                createdAt = "%08d".format(index),
                isFromMendeley = true,
            )
        }
        .let { ordered(it) }

    fun mark(
        id: String,
        kind: String,
        page: Int,
        text: String?,
        comment: String?,
        colorArgb: Int?,
        createdAt: String?,
        isFromMendeley: Boolean = false,
    ): PaperCardOwnMark? {
        // Only text-markup kinds keep underlined text; other kinds contribute just a remark.
        val underlined = if (AnnotationKind.isTextMarkup(kind)) {
            // Collapse spaces the CJK-aware way before capping the length.
            clean(text)
                ?.let { CjkText.collapseSpaces(it).trim().take(WORDS_LIMIT) }
                ?.takeIf { it.isNotEmpty() }
        } else {
            null
        }
        // A sticky note falls back to its text when it has no comment.
        val remark = if (kind == "sticky_note") {
            clean(comment) ?: clean(text)
        } else {
            clean(comment)
        }
        // A mark with neither underlined text nor a remark has nothing to show, so it is dropped.
        if (underlined == null && remark == null) return null
        // Page is at least 1, so a zero or negative page from either source still renders as page
        // 1.
        return PaperCardOwnMark(
            id,
            kind,
            page.coerceAtLeast(1),
            underlined,
            remark,
            colorArgb,
            createdAt,
            isFromMendeley,
        )
    }

    /** By page, then creation time (undated last), then id. */
    fun ordered(marks: List<PaperCardOwnMark>): List<PaperCardOwnMark> =
        marks.sortedWith { a, b ->
            when {
                a.page != b.page -> a.page.compareTo(b.page)
                // Creation times compare as strings, so only equal-width stamps order
                // chronologically. The zero-padded Mendeley indexes do, since "00000009" sorts
                // before "00000010".
                a.createdAt != null && b.createdAt != null &&
                    a.createdAt != b.createdAt -> a.createdAt.compareTo(b.createdAt)
                a.createdAt != null && b.createdAt == null -> -1
                a.createdAt == null && b.createdAt != null -> 1
                else -> a.id.compareTo(b.id)
            }
        }

    private fun clean(text: String?): String? =
        text?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Reads the marks on [Dispatchers.IO].
     *
     * @param pdf the local copy; null when the paper has no file here.
     * @param mendeley fetches the account's annotations; null when
     *   Mendeley is not connected. Failures degrade to no marks.
     */
    suspend fun read(
        documentId: String,
        pdf: File?,
        mendeley: (suspend () -> List<MendeleyAnnotationRow>)?,
    ): List<PaperCardOwnMark> = withContext(Dispatchers.IO) {
        // The sidecar path is derived from the local PDF, so without a PDF Mendeley is the only
        // source.
        val file = pdf?.let { AnnotationSidecarStore.sidecarFor(it) }
        // An existing sidecar wins even when it fails to parse. It then yields no marks rather
        // than falling back to Mendeley.
        if (file != null && file.isFile) {
            runCatching { parseVisibleHighlights(file.readBytes()) }
                .getOrDefault(emptyList())
                .let { fromLocal(it) }
        } else {
            // A missing fetcher and a failed fetch both become an empty list, so the card just
            // shows no marks.
            val rows = runCatching { mendeley?.invoke() }
                .getOrNull()
                .orEmpty()
            fromMendeley(rows, documentId)
        }
    }
}

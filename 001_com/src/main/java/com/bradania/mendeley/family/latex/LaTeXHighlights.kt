package com.bradania.mendeley.family.latex

import com.bradania.family.Paper
import com.bradania.zotero.annotations.AnnotationKind
import com.bradania.mendeley.annotations.AnnotationSidecarStore
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.annotations.parseVisibleHighlights
import java.io.File

/**
 * Mendeley's own reader marks, read from a PDF's annotation sidecar.
 *
 * Kept per file by stamp, so a sidecar is parsed again only when it or the PDF has changed.
 */
internal class LaTeXHighlights(
    private val labelsOf: suspend (File) -> ((Int) -> String?)?,
) {

    /** One mark: the page it sits on and the passage it covers. */
    data class Mark(
        /** 1-based. */
        val page: Int,
        /** The number printed on the page, or `null` when the document has none there. */
        val pageLabel: String?,
        val text: String,
        val comment: String?,
        val remoteId: String?,
    )

    private class Kept(val stamp: String, val marks: List<Mark>)

    private val kept = HashMap<String, Kept>() // keyed by sidecar path

    /** The marks on [pdf], parsed once and again only when the sidecar has changed. */
    suspend fun ofFile(pdf: File): List<Mark> {
        val sidecar = AnnotationSidecarStore.sidecarFor(pdf)
        if (!sidecar.isFile) return emptyList()

        /**
         * Both stamps go into the key, so a PDF replaced under the same sidecar also forces a
         * fresh parse; a missing file stamps as "-".
         */
        val stamp = stamp(sidecar) + "|" + stamp(pdf)
        /**
         * The return leaves ofFile directly from inside the lock, handing back the kept list
         * without parsing.
         */
        synchronized(kept) { kept[sidecar.path]?.let { if (it.stamp == stamp) return it.marks } }

        /**
         * A sidecar that cannot be read or parsed counts as having no marks, and that empty result
         * is kept under the stamp like any other.
         */
        val rows = runCatching { parseVisibleHighlights(sidecar.readBytes()) }.getOrDefault(emptyList())
        val passages = passages(rows)

        // Labels are read only when the sidecar has a mark and the PDF is there; a failure leaves
        // the marks without labels.
        val labels = if (passages.isNotEmpty() && pdf.isFile) {
            runCatching { labelsOf(pdf) }.getOrNull()
        } else {
            null
        }

        /**
         * The earliest page of a passage is the one it is listed under, shifted to 1-based; a
         * passage on pages 3 and 4 (0-based 2, 3) gets page 3.
         */
        val marks = passages.map { (pages, row) ->
            Mark(
                page = pages.min() + 1,
                pageLabel = labels?.let { LaTeXCatalogue.pageLabel(pages, it) },
                text = row.displayText!!.trim(),
                comment = row.readerNote,
                remoteId = row.remoteKey,
            )
        }
        /**
         * The parse and label lookup run outside the lock, so two callers may both parse the same
         * file; the later write wins.
         */
        synchronized(kept) { kept[sidecar.path] = Kept(stamp, marks) }
        return marks
    }

    /** Highlight rows for the first twenty marks, each with its link. */
    fun highlights(marks: List<Mark>, link: (Int, String?) -> String?): List<Paper.Highlight> =
        marks.take(20).map { mark ->
            Paper.Highlight(
                page = mark.page,
                pageLabel = mark.pageLabel,
                text = mark.text,
                comment = mark.comment,
                link = link(mark.page - 1, mark.remoteId),
            )
        }

    /** Forget the files not in [paths]. */
    fun keepOnly(paths: Set<String>) = synchronized(kept) { kept.keys.retainAll(paths) }

    /**
     * Rows with no creation time sort as the empty string, so they come after every dated row.
     */
    companion object {
        /**
         * One passage per highlight id with visible text: its distinct pages in order and its first
         * row. Newest first, ties in the order the rows came.
         */
        fun passages(rows: List<StoredHighlight>): List<Pair<List<Int>, StoredHighlight>> =
            rows.withIndex()
                .filter { AnnotationKind.isTextMarkup(it.value.kind) && !it.value.displayText.isNullOrBlank() }
                .groupBy { it.value.id }
                .map { (_, group) ->
                    Triple(
                        group.first().index,
                        group.map { it.value.pageIndex }.distinct().sorted(),
                        group.first().value,
                    )
                }
                .sortedWith(compareByDescending<Triple<Int, List<Int>, StoredHighlight>> { it.third.createdAt.orEmpty() }.thenBy { it.first })
                .map { (_, pages, row) -> pages to row }

        /**
         * Length and modification time stand in for content, so an edit that keeps both unchanged
         * is not noticed.
         */
        private fun stamp(file: File) = if (file.isFile) "${file.length()}@${file.lastModified()}" else "-"
    }
}

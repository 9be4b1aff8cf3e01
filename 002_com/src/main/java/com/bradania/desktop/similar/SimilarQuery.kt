/*
 * Builds the query for a similar-passage search from whichever view is active. fromPdf and
 * fromReading each prefer the current selection and otherwise fall back to the selected annotation
 * through fromAnnotation. Every path ends in of, which prefers the block's text over the fallback
 * text, cleans it with PassageExtractor.clean and drops blank results. of takes the page from the
 * block's first line when there is a block. The result is null when nothing is selected or no
 * non-blank text remains.
 */
package com.bradania.desktop.similar

import com.bradania.desktop.reader.NoteSource
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.reading.ReadingSurfaceModel
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reading.SourceBlock

/**
 * What to search for: the selected passage (or the selected annotation's text) plus where it
 * [sits][blockId]/[mode].
 *
 * Built from the reader's state: the text is taken from the stored source block the selection or
 * annotation falls in, with the selection's or annotation's own text as the fallback.
 */
internal data class SimilarQuery(
    val text: String,
    /** 0-based page the query sits on. */
    val page: Int,
    /** The [com.bradania.mendeley.reading.SourceBlock] the query was taken from, if any. */
    val blockId: String?,
    val mode: NoteSource.Mode,
) {
    companion object {
        /** The reader's current PDF-mode selection, or else its selected annotation. */
        fun fromPdf(state: ReaderState): SimilarQuery? {
            val sources = state.readingSources
            val sel = state.selection
            // The selection takes priority over any annotation. Example: a line starting at 100
            // with length 20 covers 100 through 119, so a selection of 110..130 overlaps it, but
            // 120..130 does not. The first matching block in the map's iteration order is used.
            if (sel != null) {
                // A block matches when any of its lines sits on the selection's page and its PDF
                // span [pdfStartIndex, pdfStartIndex + length) overlaps the inclusive selection
                // range; lines with a negative start or zero length never match.
                val block = sources.values.firstOrNull { b ->
                    b.lines.any { l ->
                        l.pageIndex == sel.pageIndex &&
                            l.pdfStartIndex >= 0 && l.length > 0 &&
                            l.pdfStartIndex <= sel.range.last &&
                            sel.range.first < l.pdfStartIndex + l.length
                    }
                }
                // A selection that overlaps no block still yields a query from the selection's own
                // text.
                return of(block, sel.text, sel.pageIndex, NoteSource.Mode.PDF)
            }
            // No selection: fall back to the selected annotation.
            val note = state.selectedAnnotation ?: return null
            return fromAnnotation(sources, note, NoteSource.Mode.PDF)
        }

        /** The reading surface's current selection — text and page from the sliced block. */
        fun fromReading(model: ReadingSurfaceModel): SimilarQuery? {
            val sources = model.sources
            // Only the first selected span counts, so a selection across several items searches
            // with the first item's block or text.
            val span = model.selectedSpans.firstOrNull()
            if (span != null) {
                val item = span.item
                // A caption item may have no source block of its own, so its caption block is
                // tried next.
                val block = sources[item.sourceBlockId] ?: item.captionBlockId?.let { sources[it] }
                // The reading surface counts pages from 1, so subtracting one gives the 0-based
                // page the query stores; the block's text wins over the item's own text or
                // caption.
                return of(block, item.text ?: item.captionText, item.sourcePage - 1, NoteSource.Mode.READING)
            }
            // No selection: fall back to the selected annotation.
            val note = model.selectedAnnotation ?: return null
            return fromAnnotation(sources, note, NoteSource.Mode.READING)
        }

        /** A stored annotation's display text over the block it anchors to, falling back to whichever
         *  block its range sits in. */
        fun fromAnnotation(
            sources: Map<String, SourceBlock>,
            annotation: StoredHighlight,
            mode: NoteSource.Mode,
        ): SimilarQuery? = of(blockOf(annotation, sources), annotation.displayText, annotation.pageIndex, mode)

        /**
         * An anchor id that is missing from sources also falls through to the scan over all
         * blocks.
         */
        private fun blockOf(note: StoredHighlight, sources: Map<String, SourceBlock>): SourceBlock? =
            note.anchorBlockId?.let { sources[it] }
                ?: sources.values.firstOrNull { it.textRange(note) != null }

        /** Build a query from the block's text, or [fallback] when there's no block or its text is
         *  blank; null when the cleaned text is blank. The page is clamped to 0 or more. */
        private fun of(block: SourceBlock?, fallback: String?, page: Int, mode: NoteSource.Mode) =
            (block?.text?.takeIf { it.isNotBlank() } ?: fallback)
                ?.let(PassageExtractor::clean)?.takeIf { it.isNotBlank() }
                ?.let {
                    // Page example: a block whose first line is on page 3 gives 3, whatever page
                    // was passed in. With no block, a reading item on sourcePage 1 passes 0, and
                    // sourcePage 0 passes -1, which is clamped to 0. block?.id is kept even when
                    // the fallback supplied the text.
                    SimilarQuery(
                        it,
                        (block?.lines?.firstOrNull()?.pageIndex ?: page).coerceAtLeast(0),
                        block?.id,
                        mode,
                    )
                }
    }
}

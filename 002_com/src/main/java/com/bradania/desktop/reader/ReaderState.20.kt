package com.bradania.desktop.reader

import android.graphics.RectF
import com.bradania.zotero.annotations.AnchorDocument
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reader.HighlightPen
import com.bradania.zotero.reader.MarkupRepeat
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.reading.SourceBlock
import com.bradania.zotero.reading.StructureMention
import kotlinx.coroutines.Job

/**
 * Its nested types are plain value holders; equality matters only for the data classes.
 */
class ReaderState(
) {
    enum class Mode { PDF, READING }

    /** Why a jump back was pushed. */
    enum class JumpKind { REFERENCE, FIGURE, NOTE }

    /** A lightweight origin marker for jump-back history. */
    data class JumpOrigin(
        val reading: Boolean,
        val itemIndex: Int,
        val scrollOffset: Int,
        val kind: JumpKind = JumpKind.REFERENCE,
    )

    companion object {
        /** The selection rects of [run] on the page, turned into line rects by the pen. */
        private suspend fun lineRects(doc: OpenPdfDocument, pageIndex: Int, run: IntRange): List<RectF> {
            val pdf = doc.selectionRects(pageIndex, run)
            // The page's line extents are passed as a lambda, so they are fetched only if the pen
            // asks for them.
            return HighlightPen.selectionLineRects(pdf, run) {
                doc.lineExtents(pageIndex)
            }
        }
        internal fun foldWords(s: String): String = s
            // U+FFFE and U+0002 are placeholder glyphs, not typography; they
            // become spaces before whitespace is folded.
            .replace('\uFFFE', ' ').replace('\u0002', ' ')
            // Soft hyphen is a line-break hint.
            .replace('\u00AD', ' ')
            .split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
            .lowercase()

        /**
         * The needle actually searched for a highlight's quote: its first
         * non-blank line, cut to at most 40 characters, at a word break where
         * one lies far enough in.
         */
        internal fun searchNeedle(quote: String): String = quote.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()
            .let { (if (it.length <= 40) it else {
                // The cut is the last space at or before index 40; the prefix before it is kept
                // only if it is longer than 4 characters, else a hard cut at 40.
                val cut = it.lastIndexOf(' ', 40)
                (if (cut > 4) it.substring(0, cut) else it.substring(0, 40)).trim()
            }) }

        val PALETTE: List<Triple<Int, Int, Int>>
    }

    /** A freetext annotation awaiting inline editing at a page position. */
    data class FreeTextDraft(val pageIndex: Int, val x: Float, val y: Float)

    /** One resolved PDF outline row. */
    data class OutlineRow(
        val title: String,
        val pageIndex: Int,
        val depth: Int,
    )

    private class LoadedStructure(
        val items: List<ReadingItem>,
        val sources: Map<String, SourceBlock>,
        val mentions: Map<Int, List<FigureMention>>,
        val slotFigures: List<SlotFigure>,
        val noteIds: Set<String>,
        // The anchor registry; null when anchors are unavailable.
        val anchors: AnchorDocument?,
        val envelope: String,
        val structureMentions: List<StructureMention>,
    )

    /**
     * Null until a structure is loaded.
     */
    private var structureMentions: List<StructureMention>? = null

    /** A markup notice; [removedKind] is the kind of markup that was removed, if any. */
    class MarkupNotice(val removedKind: String?)

    /**
     * One pointer press on a markup: [decision] is its `MarkupRepeat`
     * decision and [edit] the job started for it, if any.
     */
    class MarkupPress(
        val decision: MarkupRepeat.Decision,
        val edit: Job?,
    )

    /**
     * Two reveals of the same block, page and range are still unequal while their serials differ.
     */
    data class ReadingReveal(
        val blockId: String?,
        val page: Int,
        val range: IntRange?,
        val annotationId: String?,
        // Distinguishes repeat targets; without it setting the same id twice is a no-op.
        val serial: Long,
    )
}

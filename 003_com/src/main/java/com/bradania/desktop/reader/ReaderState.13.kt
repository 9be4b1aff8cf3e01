package com.bradania.desktop.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.desktop.reading.ReadingItem
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.reader.MarkupRepeat
import kotlinx.coroutines.Job
import kotlin.math.abs

class ReaderState {
    private val readingListState = LazyListState()
    private val figureSlot = FigureSlot()

    var contextFigureId: String? by mutableStateOf<String?>(null)

    /**
     * Null when no id is set or the slot does not hold that id.
     */
    val contextFigure: SlotFigure?
        get() = contextFigureId?.let(figureSlot::figure)

    // MARK: figure jumps

    /** Jumps to a figure.  In Reading mode with a ready reading list, scrolls the
     *  list to the figure's or table's item; otherwise brings up the PDF view when
     *  needed and scrolls to the figure's page.  `onPages` forces the PDF path. */
    fun jumpToFigure(figure: SlotFigure, onPages: Boolean = false) {
        // With no open document there is nothing to scroll, in either view.
        document ?: return
        if (!onPages && mode == Mode.READING && readingStatus == ReadingStatus.Ready) {
            val specIndex = readingItems.indexOfFirst {
                (it.type == "figure" || it.type == "table") &&
                        (it.captionBlockId ?: it.sourceBlockId) == figure.id
            }
            if (specIndex >= 0) {
                noteJumpOrigin(true, JumpKind.FIGURE)
                // Returning here keeps the PDF fallback below from also running.
                readingListState.requestScrollToItem(specIndex); return
            }
            // No item for this figure: fall back to the first item on the figure's
            // page or later; with none, fall through to the PDF view below.
            val anchor = readingItems.indexOfFirst { it.sourcePage!! >= figure.pageIndex + 1 }
            if (anchor >= 0) {
                noteJumpOrigin(true, JumpKind.FIGURE)
                readingListState.requestScrollToItem(anchor); return
            }
        }
        // Show the PDF view unless the split already shows it.
        if (mode != Mode.PDF && !readingSplitShown) setMode(Mode.PDF)
        noteJumpOrigin(false, JumpKind.FIGURE)
        scrollTo(figure.pageIndex, figure.top)
    }

    /** Jumps to a mention's target: the slot figure for its caption when there is
     *  one, else the target page at the target region. */
    fun jumpToMention(mention: FigureMention) {
        val target = figureSlot.figure(mention.captionId)
        if (target != null) {
            // onPages forces the PDF path, so a mention jump never scrolls the reading list, even
            // in Reading mode.
            jumpToFigure(target, onPages = true)
        } else {
            noteJumpOrigin(false, JumpKind.FIGURE)
            // maxOf picks the larger y whichever way the rect's top and bottom are ordered.
            scrollTo(mention.targetPage, maxOf(mention.targetRegion.top, mention.targetRegion.bottom))
        }
    }

    // MARK: pinnable figures

    /** The figure id a figure or table item can pin, or null when the item is
     *  neither, the figure slot is not offered, or the slot lacks the id. */
    fun pinnableFigureId(item: ReadingItem): String? {
        // The caption id comes first and the source block id is the fallback. This matches the
        // lookup in jumpToFigure, so a pinned id and a jump target agree.
        val id = item.captionBlockId ?: item.sourceBlockId
        return if ((item.type == "figure" || item.type == "table") &&
            figureSlotOffered && figureSlot.contains(id)) id else null
    }

    // MARK: figure lookups

    /** The figure at a page point: through a mention rect on that page when one
     *  contains the point, else a figure on the page whose region or caption area
     *  contains it.  Null when there is none. */
    fun figureAt(pageIndex: Int, point: Offset): SlotFigure? {
        // A mention rect on the page wins over figure regions. If the mention's caption is not in
        // the slot, the search goes on to the region and caption areas below.
        mentions[pageIndex]?.firstOrNull { containsPagePoint(it.rect, point) }
            ?.let { mention -> figureSlot.figure(mention.captionId)?.let { return it } }
        return figureSlot.figures.firstOrNull { figure ->
            figure.pageIndex == pageIndex && (
                figure.region?.let { containsPagePoint(it, point) } == true ||
                figure.captionArea?.let { containsPagePoint(it, point) } == true)
        }
    }

    /** Renders a figure's region at about 1400 px across (scale kept within 1..8
     *  per point), or the page thumbnail when the figure has no region. */
    suspend fun renderFigure(figure: SlotFigure, density: Float): ImageBitmap? {
        val region = figure.region
            ?: return document?.renderThumbnail(figure.pageIndex, (1400f * density).toInt())
        // Aim for about 1400 px across the region. A 350 pt wide region gives 4, a 100 pt one
        // gives 14 and is held to 8, and a 2000 pt one gives 0.7 and is raised to 1. A zero-width
        // region divides by 1 instead of 0.
        val scale = (1400f / abs(region.right - region.left).coerceAtLeast(1f)).coerceIn(1f, 8f)
        return renderRegion(figure.pageIndex, region, scale * density)
    }

    // MARK: navigation

    private fun onSearchHit(hit: OpenPdfDocument.SearchHit) {
        // Scroll to the largest y among the hit's rects, at the left of the first rect.
        scrollTo(hit.pageIndex, hit.rects.maxOfOrNull { maxOf(it.top, it.bottom) },
            hit.rects.firstOrNull()?.left)
    }

    private fun onNote(note: StoredHighlight) {
        // A note with no page rects passes a null y, so only the page is targeted.
        scrollTo(note.pageIndex, note.pageRects.firstOrNull()?.let { maxOf(it.top, it.bottom) })
        showNote(note.id, false)
    }

    private fun onInkHit(hit: InkPageIndex.Hit) {
        scrollTo(hit.displayPage, inkFrames(hit).maxOfOrNull { maxOf(it.top, it.bottom) })
    }

    companion object {

        val PALETTE: List<Triple<Int, Int, Int>> = emptyList()

        /** Turns U+FFFE, U+0002 and soft hyphens into spaces, collapses whitespace
         *  to single spaces and lowercases the result. */
        internal fun foldWords(s: String): String =
            s.replace('\uFFFE', ' ').replace('\u0002', ' ').replace('\u00AD', ' ')
                .split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ").lowercase()

        /** The first non-empty trimmed line of a quote, cut to at most 40 chars,
         *  on a word boundary when one lies past position 4. */
        internal fun searchNeedle(quote: String): String {
            val line = quote.lineSequence().map { it.trim() }
                .firstOrNull { it.isNotEmpty() } ?: return ""
            // The line is already trimmed, so a short line comes back as is.
            if (line.length <= 40) return line
            // lastIndexOf searches backward from index 40, so a word cut never runs past 40 chars.
            // With no space after position 4, the line is cut hard at 40 instead.
            val cut = line.lastIndexOf(' ', 40)
            return (if (cut > 4) line.substring(0, cut) else line.substring(0, 40)).trim()
        }
    }

    /** The kind of link a jump followed. */
    enum class JumpKind { REFERENCE, FIGURE }
    /** Where the reader was before a jump: `reading` records which view the jump
     *  left from, `itemIndex`/`scrollOffset` the scroll spot, `kind` the jump kind. */
    data class JumpOrigin(val reading: Boolean, val itemIndex: Int, val scrollOffset: Int,
                          val kind: JumpKind = JumpKind.REFERENCE)

    /** A markup notice, with the kind of the removed markup when there is one. */
    class MarkupNotice(val removedKind: String?)

    /** What a markup press resolved to, with the edit job it started, if any. */
    class MarkupPress(val decision: MarkupRepeat.Decision, val edit: Job?)

    enum class Mode { PDF, READING }

    /** A table-of-contents row at a given depth. */
    data class OutlineRow(val title: String, val pageIndex: Int, val depth: Int)
}

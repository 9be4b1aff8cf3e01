package com.bradania.desktop.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.ui.AppPrefs
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.launch

class ReaderState(private val paper: OpenPaper) {
    private var outlineJob: Job? = null
    private val thumbnails = mutableMapOf<Int, ImageBitmap>()

    fun loadOutline() {
        val doc = document ?: return
        // This returns early when an outline already exists or a load is running, so repeated
        // calls start only one job.
        if (outline != null || outlineJob?.isActive == true) return
        outlineJob = scope.launch {
            val real = runCatching { doc.outline() }.getOrDefault(emptyList())
            if (real.isNotEmpty()) {
                setOutline(real.map { OutlineRow(it.title, it.pageIndex, it.depth) })
                return@launch
            }
            // The PDF ships no bookmarks: derive the outline from the reading
            // structure's headings once it exists.
            while (readingStatus == ReadingStatus.Loading || readingStatus == ReadingStatus.Idle) {
                delay(100)
            }
            val fallback = readingItems
                .filter { it.type == "heading" && !it.text.isNullOrBlank() }
                .map { OutlineRow(it.text!!.trim(), (it.sourcePage - 1).coerceAtLeast(0), (it.level - 1).coerceAtLeast(0)) }
            // The estimated flag is set before the rows, so anyone reacting to the new outline
            // already sees it.
            setOutlineEstimated(fallback.isNotEmpty())
            setOutline(fallback)
        }
    }

    /** A rendered thumbnail of [pageIndex] at [widthPx] wide — served from the thumb cache. */
    suspend fun thumbnail(pageIndex: Int, widthPx: Int): ImageBitmap? {
        // The cache holds one bitmap per page. A different width renders again and replaces the
        // entry.
        synchronized(thumbnails) { thumbnails[pageIndex] }
            ?.takeIf { it.width == widthPx }
            ?.let { return it }
        val doc = document ?: return null
        // A failed render returns null and leaves the cache as it was.
        val rendered = runCatching { doc.renderThumbnail(pageIndex, widthPx) }.getOrNull() ?: return null
        synchronized(thumbnails) { thumbnails[pageIndex] = rendered }
        return rendered
    }

    fun sync(auto: Boolean = false) {
        session.sync(auto = auto)
    }

    // Reading split: a Reading panel shown next to the PDF. The preference is
    // persisted separately (AppPrefs.readingSplitPdf).
    /** Show the Reading split panel. */
    var readingSplit by mutableStateOf(false)
        private set
    // Whether the pane has room for the split; without it the panel is not
    // shown and toggling it does nothing.
    var readingSplitRoom by mutableStateOf(true)
    /** Whether the split panel is actually shown — reading mode, split on, room enabled, and a document. */
    val readingSplitShown: Boolean get() = mode == Mode.READING && readingSplit && readingSplitRoom && document != null
    /** Which side has the keyboard. */
    var splitSide by mutableStateOf(SplitSide.READING)

    /** Toggle the split panel, entering reading mode first when in PDF mode; needs a document and room. Returns whether it acted. */
    fun toggleReadingSplit(): Boolean {
        if (document == null || !readingSplitRoom) return false
        if (mode == Mode.PDF) {
            toggleMode()
            // The paywall check in toggleMode can leave the mode unchanged; the call still counts
            // as handled, so the split is not turned on and nothing is persisted.
            if (mode != Mode.READING) return true
            readingSplit = true
            AppPrefs.updateReadingSplitPdf(true)
            // Entering reading mode with the split on puts the keyboard on the PDF side, which is
            // where the user was before the toggle.
            splitSide = SplitSide.PDF
            return true
        }
        readingSplit = !readingSplit
        AppPrefs.updateReadingSplitPdf(readingSplit)
        // Turning the split on moves the PDF to the page behind the topmost reading item, so both
        // panes start in step.
        if (readingSplit) readingTopPage()?.let { scrollTo(it) }
        return true
    }

    /** Once the split panel is hidden, reset find, tool, draft, note and selection and hand the keyboard back to the reading side. */
    fun readingSplitHidden() {
        if (mode != Mode.READING) return
        find.close()
        setTool(Tool.SELECT)
        setStickyDraft(null)
        showNote(null)
        clearSelection()
        splitSide = SplitSide.READING
        requestFocus()
    }

    private val readingListState = LazyListState()
    fun readingTopPage(): Int? {
        val items = readingItems
        if (items.isEmpty() || pageCount == 0) return null
        val layout = readingListState.layoutInfo
        val start = layout.viewportStartOffset
        // The topmost item showing at least half of itself (or 96 px, for an
        // item taller than that).
        val top = layout.visibleItemsInfo.firstOrNull {
            // An item counts as on top once at least half of it, capped at 96 px, is in view. A
            // 400 px item needs 96 px showing; a 60 px item needs 30 px.
            it.index < items.size && it.offset + it.size - start >= minOf(it.size / 2, 96)
        } ?: layout.visibleItemsInfo.firstOrNull { it.index < items.size }
        val index = top?.index ?: readingListState.firstVisibleItemIndex.takeIf { it < items.size } ?: return null
        // sourcePage is 1-based and the result is a 0-based page clamped to the document. For
        // example, sourcePage 1 gives page 0.
        return (items[index].sourcePage - 1).coerceIn(0, pageCount - 1)
    }

    // PDF-follows-the-Reading-scroll. The initial position is skipped, and
    // bursty scroll events are coalesced to one PDF move per 250ms of settle.
    @OptIn(FlowPreview::class)
    suspend fun followReadingWithPdf() {
        snapshotFlow { readingTopPage() }
            .filterNotNull()
            .distinctUntilChanged()
            .drop(1)
            .debounce(250)
            .collect { page -> scrollTo(page) }
    }

    enum class Mode { PDF, READING }
    enum class SplitSide { READING, PDF }
    enum class Tool { SELECT, STICKY, AREA, PEN, ERASER, MARKER }
    /** Whether the paper is open on the free surface; passed to the reading-mode paywall check. */
    val freeSurface: Boolean get() = Paywall.isFreeSurface(paper)

    fun toggleMode() {
        figureHover.dismiss()
        if (mode == Mode.READING) {
            mode = Mode.PDF
        } else {
            if (!Paywall.requirePaidSurface(Analytics.PaywallGate.READING_MODE, freeSurface = freeSurface)) return
            HintCenter.featureUsed(HintId.READING_MODE)
            mode = Mode.READING
            sessionModes += "reading"
            // Opening the Reading workspace dismisses find.
            find.close()
            setTool(Tool.SELECT)
            // The structure reloads only from Idle or Failed, so a load that is running or
            // finished is not started again.
            if (readingStatus == ReadingStatus.Idle || readingStatus == ReadingStatus.Failed) loadStructure()
        }
    }

}

package com.bradania.desktop.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReaderState(
    private val scope: CoroutineScope,
    private val session: PaperSession,
    /** The reading list's scroll position. */
    private val readingListState: LazyListState,
    /** The PDF find toolbar's state. */
    private val find: FindModel,
    outlineEstimatedState: MutableState<Boolean>,
    readingSplitState: MutableState<Boolean>,
    readingSplitRoomState: MutableState<Boolean>,
    splitSideState: MutableState<SplitSide>,
) {
    enum class Mode { PDF, READING }

    enum class SplitSide { READING, PDF }

    enum class Tool { SELECT, STICKY, AREA, TEXT, IMAGE, PEN, ERASER, MARKER }

    var outlineEstimated: Boolean by outlineEstimatedState
        private set

    private var outlineJob: Job? = null

    /** Rendered PDF page thumbnails, keyed by page and annotation variant. */
    private val thumbnails = object : LinkedHashMap<Int, ImageBitmap>() {}

    /** On-demand outline load: the embedded PDF outline, or, when it has none, rows estimated
     *  from the reading list's headings once the reading list is ready. */
    fun loadOutline() {
        val doc = document ?: return
        // A non-null outline, even an empty one, counts as loaded, and a running job is never
        // started twice.
        if (outline != null || outlineJob?.isActive == true) return
        outlineJob = scope.launch {
            // A failed outline read is treated the same as a PDF with no outline.
            val embedded = runCatching { doc.outline() }.getOrDefault(emptyList())
            if (embedded.isNotEmpty()) {
                setOutline(embedded.map { OutlineRow(it.title, it.pageIndex, it.depth) })
                return@launch
            }
            // No embedded outline: wait for the reading list, then estimate rows from its headings.
            while (readingStatus == ReadingStatus.Loading || readingStatus == ReadingStatus.Idle) {
                // Polls every 100 ms. Any status other than Loading or Idle, including a failure,
                // ends the wait.
                delay(100)
            }
            val headings = readingItems
                .filter { it.type == "heading" && !it.text.isNullOrBlank() }
            // This is true only when rows really are estimated. Setting an empty list still marks
            // the outline as loaded, so later calls do not retry.
            outlineEstimated = headings.isNotEmpty()
            setOutline(headings.map {
                // Converts the 1-based page and heading level to 0-based values, never below 0.
                OutlineRow(it.text!!.trim(), (it.sourcePage - 1).coerceAtLeast(0), (it.level - 1).coerceAtLeast(0))
            })
        }
    }

    /** PDF page thumbnail rendered at the given width, cached per page and annotation variant.
     *  Null without an open document or when rendering fails. */
    suspend fun thumbnail(pageIndex: Int, widthPx: Int, withoutFileAnnotations: Boolean = false): ImageBitmap? {
        // The key packs the page and the annotation flag; a cached bitmap is reused only at the requested width.
        val key = (pageIndex shl 1) or (if (withoutFileAnnotations) 1 else 0)
        // A cached bitmap counts only at the same width. For example, page 3 with the annotation
        // flag set uses key 7, and a width change re-renders and overwrites that entry.
        synchronized(thumbnails) { thumbnails[key] }?.takeIf { it.width == widthPx }?.let { return it }
        val doc = document ?: return null
        val rendered = runCatching {
            doc.renderThumbnail(pageIndex, widthPx, withoutFileAnnotations)
        }.getOrNull() ?: return null
        // Held under the map's lock because renders for several pages may finish concurrently.
        synchronized(thumbnails) { thumbnails[key] = rendered }
        return rendered
    }

    /** Sync the paper session. */
    fun sync(auto: Boolean = false) {
        session.sync(auto)
    }

    /** Whether the PDF preview is shown beside Reading mode; persisted as a UI pref. */
    var readingSplit: Boolean by readingSplitState
        private set

    var readingSplitRoom: Boolean by readingSplitRoomState

    val readingSplitShown: Boolean
        get() = mode == Mode.READING && readingSplit && readingSplitRoom && document != null

    var splitSide: SplitSide by splitSideState

    fun toggleReadingSplit(): Boolean {
        // Returning false means nothing changed.
        if (document == null || !readingSplitRoom) return false
        // Entering the split from PDF mode switches to Reading and keeps the PDF side focused.
        if (mode == Mode.PDF) {
            toggleMode()
            // If the mode switch did not reach Reading, the split stays as it was but the toggle
            // still reports success.
            if (mode != Mode.READING) return true
            readingSplit = true
            AppPrefs.updateReadingSplitPdf(true)
            splitSide = SplitSide.PDF
            return true
        }
        readingSplit = !readingSplit
        AppPrefs.updateReadingSplitPdf(readingSplit)
        // When the split opens, the PDF side moves to the page the Reading list is showing.
        if (readingSplit) readingTopPage()?.let { scrollTo(it) }
        return true
    }

    /** Called when the split preview is hidden: closes find, resets the tool, draft, note and
     *  selection, and focuses the Reading side. */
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

    /** The PDF page the Reading list is scrolled to, derived from the topmost visible row that
     *  still shows enough of itself below the viewport start. */
    fun readingTopPage(): Int? {
        val items = readingItems
        if (items.isEmpty() || pageCount == 0) return null
        val layout = readingListState.layoutInfo
        val viewportStart = layout.viewportStartOffset
        val meaningful = layout.visibleItemsInfo.firstOrNull { item ->
            item.index < items.size && item.offset + item.size - viewportStart >= minOf(item.size / 2, 96)
        } ?: layout.visibleItemsInfo.firstOrNull { it.index < items.size }
        // With no visible rows, this falls back to the first visible index, which may lie past the
        // list; the next check handles that case.
        val index = meaningful?.index ?: readingListState.firstVisibleItemIndex
        if (index >= items.size) return null
        // Source pages are 1-based. The result is clamped to the document, so page 0 maps to 0 and
        // an oversized page maps to the last page.
        return (items[index].sourcePage - 1).coerceIn(0, pageCount - 1)
    }

}

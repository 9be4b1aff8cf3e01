package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.ocr.OcrFind
import com.bradania.zotero.pdf.ocr.OcrMatch
import com.bradania.zotero.pdf.ocr.OcrStatus
import com.bradania.zotero.pdf.ocr.OcrTextLayer

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Find-in-document session for one open reader.
 *
 * Owns the query/hit list/focus state and the search coroutine. It never reaches into the
 * document or the view directly: the host hands it a document accessor and reveal
 * callbacks. Submitting walks from the page being read, so hits near it come in first.
 */
class FindModel(
    private val scope: CoroutineScope,
    /** The reader's document, or null before it has loaded. Read at search time. */
    private val document: () -> OpenPdfDocument?,
    private val pageCount: () -> Int,
    private val currentPage: () -> Int,
    /** Move the view to a hit and frame it. */
    private val reveal: (OpenPdfDocument.SearchHit) -> Unit,
    /** Sticky notes and highlight comments. See [MarkupNotes]. */
    private val notes: () -> List<StoredHighlight> = { emptyList() },
    /** Move the view to a note and open it. */
    private val revealNote: (StoredHighlight) -> Unit = {},
    /** Whether a freshly opened bar searches notes only. */
    private val stickyOnlyDefault: () -> Boolean = { false },
    /** The drawings to search, or null when there are none. */
    private val ink: () -> InkSearch? = { null },
    /** Move the view to a drawing. */
    private val revealInk: (InkPageIndex.Hit) -> Unit = {},
    /** The OCR text layer, or null when there is none. */
    private val recognized: () -> OcrTextLayer? = { null },
    /** How much of the document has been recognized so far. */
    private val recognitionStatus: () -> OcrStatus = { OcrStatus.Unknown },
    /** Called when a search has finished. */
    private val onSearched: () -> Unit = {},
) {
    /** The reader's drawings as a search surface. */
    class InkSearch(
        val search: suspend (String) -> List<InkPageIndex.Hit>,
        val refresh: suspend () -> Int,
    )

    var active by mutableStateOf(false)
        private set

    /**
     * Whether a search covers notes only instead of the document text. Set from
     * [stickyOnlyDefault] each time the bar opens.
     */
    var stickyOnly by mutableStateOf(false)
        private set

    var query by mutableStateOf("")
        private set

    var hits by mutableStateOf<List<OpenPdfDocument.SearchHit>>(emptyList())
        private set

    /** What drawings say about [query], from [InkPageIndex]. Empty until a search runs. */
    var inkHits by mutableStateOf<List<InkPageIndex.Hit>>(emptyList())
        private set

    /** True while drawings are being searched. */
    var readingInk by mutableStateOf(false)
        private set

    private var inkJob: Job? = null

    /** The drawing the reader last asked to see, so its pin can be picked out. */
    var focusedInk by mutableStateOf<InkPageIndex.Hit?>(null)
        private set

    var currentIndex by mutableIntStateOf(-1)
        private set

    /**
     * The notes matched when [stickyOnly] is on, index for index with [hits], so moving to
     * one reveals the note rather than framing text.
     */
    private var noteHits: List<StoredHighlight> = emptyList()

    var searching by mutableStateOf(false)
        private set

    /** Bumped to ask the visible bar to take the field focus. */
    var focusRequests by mutableIntStateOf(0)
        private set

    /** The field's own focus, set by the bar. */
    var fieldFocused by mutableStateOf(false)

    private var searchJob: Job? = null

    /** The hit the cursor is on, so it stays selected as later pages add hits before it. */
    private var hitsBefore: OpenPdfDocument.SearchHit? = null

    /** Show the bar and ask its field to take focus. */
    fun open() {
        // A closed bar starts from the default scope; an open one keeps its own.
        if (!active) stickyOnly = stickyOnlyDefault()
        active = true
        focusRequests++
    }

    /** Set sticky-only and search [query] again when it changed. */
    fun updateStickyOnly(value: Boolean) =
        stickyOnly.let {
            // Returns null when the value is unchanged. Otherwise it returns the Job from submit,
            // which is also null for a blank query or a notes-only search.
            if (it == value) {
                null
            } else {
                stickyOnly = value
                submit(query)
            }
        }

    /** Lower the bar and drop the walk. */
    fun close() {
        active = false
        searchJob?.cancel()
        searching = false
        query = ""
        clearHits()
        clearInk()
    }

    private fun clearInk() {
        inkJob?.cancel()
        inkJob = null
        inkHits = emptyList()
        readingInk = false
        focusedInk = null
    }

    // Search once, then `refresh`; when it reports new text, search again so that text counts.
    private fun searchInk(newQuery: String) {
        clearInk()
        val inkSearch = ink()
        // Ink is cleared before this check, so a blank query or missing drawings leave no stale
        // ink hits.
        if (inkSearch == null || newQuery.isBlank()) return
        readingInk = true
        inkJob =
            scope.launch {
                try {
                    inkHits = inkSearch.search(newQuery)
                    // A second search runs only when refresh reports new drawing text. Otherwise
                    // the first result stands.
                    if (inkSearch.refresh() > 0) inkHits = inkSearch.search(newQuery)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (ignored: Exception) {
                    // A failed read keeps whatever ink hits were already found.
                } finally {
                    readingInk = false
                }
            }
    }

    /** Frame a drawing and mark it as focused. */
    fun focusInk(hit: InkPageIndex.Hit) {
        focusedInk = hit
        revealInk(hit)
    }

    private fun clearHits() {
        hits = emptyList()
        noteHits = emptyList()
        currentIndex = -1
    }

    /** Walk onto a new [query]. Blank clears without searching. */
    fun submit(newQuery: String): Job? = submit(newQuery, true)

    private fun submit(
        newQuery: String,
        withInk: Boolean,
    ): Job? {
        query = newQuery
        // The previous walk is cancelled before the hits are cleared, so a new query starts from
        // an empty list.
        searchJob?.cancel()
        clearHits()
        if (withInk) searchInk(newQuery)
        if (newQuery.isBlank()) {
            searching = false
            return null
        }
        // Sticky notes and highlight comments are not in the glyph layer, so they are
        // searched on their own.
        if (stickyOnly) {
            searching = false
            searchNotes(newQuery)
            return null
        }
        // Without a loaded document nothing is searched. The query is still kept, and searching
        // stays false.
        val doc = document() ?: return null
        searching = true
        val layer = recognized()
        // Recognized pages are answered from the OCR layer, which is searched once up front and
        // grouped by page. Other pages go to the document's own text search.
        val recognizedPages = layer?.recognizedPageIndices ?: emptySet()
        val recognizedHits =
            layer
                ?.search(newQuery)
                ?.let(Companion::searchHits)
                ?.groupBy { it.pageIndex }
                .orEmpty()
        // Walk from the page being read and wrap round; a page that fails to search
        // counts as having no hits.
        searchJob =
            scope.launch {
                val total = pageCount()
                // Clamped so a stale or out-of-range page still gives a valid start. With zero
                // pages it becomes 0 and the loop has nothing to walk.
                val start = currentPage().coerceIn(0, (total - 1).coerceAtLeast(0))
                val found = mutableListOf<OpenPdfDocument.SearchHit>()
                // Pages run from the start to the end, then wrap. With 5 pages and start 3 the
                // order is 3, 4, 0, 1, 2.
                for (page in (start until total) + (0 until start)) {
                    val pageHits =
                        if (page in recognizedPages) {
                            recognizedHits[page].orEmpty()
                        } else {
                            // Cancellation is rethrown so a superseded search stops.
                            runCatching { doc.search(page, newQuery) }
                                .onFailure { if (it is CancellationException) throw it }
                                .getOrNull().orEmpty()
                        }
                    ensureActive()
                    if (pageHits.isEmpty()) continue
                    found += pageHits
                    // The walk starts mid-document, so found is in walk order; sorting by page
                    // then char index on every page keeps hits in document order while they stream
                    // in.
                    hits = found.sortedWith(compareBy({ it.pageIndex }, { it.charIndex }))
                    if (currentIndex < 0) {
                        // The first hit lands on the first one at or after the starting page. When
                        // every hit so far comes from a wrapped page before it, the cursor falls
                        // back to index 0.
                        moveTo(hits.indexOfFirst { it.pageIndex >= start }.let { if (it >= 0) it else 0 })
                    } else {
                        // Pages added later can insert hits ahead of the selected one and shift
                        // its index. It is found again by identity so the same hit stays selected.
                        found
                            .firstOrNull { it === hitsBefore }
                            ?.let { currentIndex = hits.indexOf(it) }
                    }
                }
                searching = false
                onSearched()
                com.bradania.zotero.observability.Analytics
                    .searchInPaper(
                        words = com.bradania.zotero.observability.Analytics.wordCount(newQuery),
                        hits = hits.size,
                        surface = com.bradania.zotero.observability.Analytics.Surface.PDF,
                    )
            }
        return searchJob
    }

    private fun searchNotes(newQuery: String) {
        // The cursor starts at the page being read; the list stays in page order.
        val start = currentPage()
        // A note can show up more than once; keep one per id.
        noteHits =
            notes()
                .filter { it.isNote && MarkupNotes.body(it)?.contains(newQuery, ignoreCase = true) == true }
                .sortedWith(compareBy({ it.pageIndex }, { -(it.pageRects.firstOrNull()?.top ?: 0f) }))
                .distinctBy { it.id }
        hits =
            noteHits.mapIndexed { index, note ->
                OpenPdfDocument.SearchHit(
                    pageIndex = note.pageIndex,
                    charIndex = index,
                    length = newQuery.length,
                    snippet = MarkupNotes.body(note).orEmpty(),
                    rects = emptyList(),
                )
            }
        // Notes are searched synchronously, so the cursor is placed once here rather than as pages
        // arrive.
        if (hits.isNotEmpty()) moveTo(hits.indexOfFirst { it.pageIndex >= start }.let { if (it >= 0) it else 0 })
        onSearched()
        com.bradania.zotero.observability.Analytics
            .searchInPaper(
                words = com.bradania.zotero.observability.Analytics.wordCount(newQuery),
                hits = hits.size,
                surface = com.bradania.zotero.observability.Analytics.Surface.PDF,
            )
    }

    /** A sticky note, or a markup that [MarkupNotes] counts as one. */
    private val StoredHighlight.isNote get() = kind == "sticky_note" || MarkupNotes.isMarkup(this)

    val recognitionNotice: OcrFind.Notice?
        get() =
            if (stickyOnly) {
                null
            } else {
                OcrFind.notice(
                    query = query,
                    searching = searching,
                    findCount = hits.size,
                    recognizedFindCount = hits.count { it.recognized },
                    hasTextLayer = recognized()?.pages?.isNotEmpty() == true,
                    status = recognitionStatus(),
                )
            }

    /** Search the open query again, leaving the ink results as they are. */
    fun rerun() {
        // withInk is false so the ink results and any ink read in progress are left alone.
        if (active && !stickyOnly && query.isNotBlank()) submit(query, withInk = false)
    }

    /** Step forward through the walk, wrapping at the end. */
    fun next() = step(1)

    /** Step back through the walk, wrapping at the start. */
    fun previous() = step(-1)

    private fun step(delta: Int) {
        if (hits.isEmpty()) return
        // Kotlin's % keeps the sign of the dividend, so the size is added back before a second %.
        // Stepping back from index 0 with 5 hits gives (-1 % 5) = -1, then (-1 + 5) % 5 = 4, the
        // last hit.
        moveTo((((currentIndex + delta) % hits.size) + hits.size) % hits.size)
    }

    /** Jump to a hit picked from the list. */
    fun jumpTo(index: Int) {
        if (index in hits.indices) moveTo(index)
    }

    private fun moveTo(index: Int) {
        currentIndex = index
        // currentIndex is set even when no hit exists at that index. hitsBefore and the reveal
        // only follow a real hit.
        val hit = hits.getOrNull(index) ?: return
        hitsBefore = hit
        // In text mode noteHits is empty, so this is always null there and the text hit is framed
        // instead.
        val note = noteHits.getOrNull(index)
        if (note != null) revealNote(note) else reveal(hit)
    }

    /** The hit the cursor is on, for the list's selected row. */
    val current: OpenPdfDocument.SearchHit? get() = hits.getOrNull(currentIndex)

    /** The given page's hits, and the active one if it is on that page. */
    fun hitsOn(pageIndex: Int): Pair<List<OpenPdfDocument.SearchHit>, OpenPdfDocument.SearchHit?> {
        val all = hits
        // The active hit is returned only when it lies on the requested page, so other pages draw
        // no focused match.
        val current = all.getOrNull(currentIndex)?.takeIf { it.pageIndex == pageIndex }
        return all.filter { it.pageIndex == pageIndex } to current
    }

    companion object {
        /** Spaces OCR lines apart so a match's line and offset fold into one char index. */
        const val LINE_STRIDE = 100_000

        fun searchHits(matches: List<OcrMatch>): List<OpenPdfDocument.SearchHit> =
            matches.map { match ->
                OpenPdfDocument.SearchHit(
                    pageIndex = match.pageIndex,
                    charIndex = match.lineIndex * LINE_STRIDE + match.start,
                    length = match.end - match.start,
                    snippet = match.preview.replace(Regex("\\s+"), " ").trim(),
                    rects = listOf(com.bradania.desktop.ocr.OcrSelection.rectF(match.rect)),
                    recognized = true,
                )
            }
    }
}

package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.pdf.OpenPdfDocument

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Find-in-document state for the reader: text hits, sticky-note hits and handwriting hits. */
class FindModel(
    private val scope: CoroutineScope,
    private val document: () -> OpenPdfDocument?,
    private val pageCount: () -> Int,
    private val currentPage: () -> Int,
    private val reveal: (OpenPdfDocument.SearchHit) -> Unit,
    /** Notes in the open document (sticky-note highlights) and how to reveal one. */
    private val notes: () -> List<StoredHighlight> = { emptyList() },
    private val revealNote: (StoredHighlight) -> Unit = {},
    /** Whether the toggle comes on by default when the bar opens. */
    private val stickyOnlyDefault: () -> Boolean = { false },
    /** null when there is no handwriting to search. */
    private val ink: () -> InkSearch? = { null },
    private val revealInk: (InkPageIndex.Hit) -> Unit = {},
    /** Runs after each completed search. */
    private val onSearched: () -> Unit = {},
) {
    var active by mutableStateOf(false)
        private set
    var query by mutableStateOf("")
        private set
    var hits by mutableStateOf(emptyList<OpenPdfDocument.SearchHit>())
        private set
    var inkHits by mutableStateOf(emptyList<InkPageIndex.Hit>())
        private set
    /** True while the handwriting search runs. */
    var readingInk by mutableStateOf(false)
        private set
    var focusedInk by mutableStateOf<InkPageIndex.Hit?>(null)
        private set
    private var inkJob: Job? = null
    var currentIndex by mutableIntStateOf(-1)
        private set
    var searching by mutableStateOf(false)
        private set
    /** Bumped by each [open] to ask the field to take focus. */
    var focusRequests by mutableIntStateOf(0)
        private set
    var fieldFocused by mutableStateOf(false)

    /** Search only sticky notes instead of the document text. */
    var stickyOnly by mutableStateOf(false)
        private set
    private var noteHits: List<StoredHighlight> = emptyList()
    private var searchJob: Job? = null
    /** The hit last moved to. Each merge re-sorts [hits], so the current index is looked up
     *  again from this hit rather than held. */
    private var hitsBefore: OpenPdfDocument.SearchHit? = null

    /** Open the bar. Asks the field to focus either way; the toggle takes its default only
     *  when the bar was closed. */
    fun open() {
        // Reopening while already open keeps the user's toggle and only refocuses.
        if (!active) stickyOnly = stickyOnlyDefault()
        active = true
        focusRequests++
    }

    /** Flip the toggle and redo the search so what is shown is what the toggle says. */
    fun updateStickyOnly(value: Boolean): Job? {
        // An unchanged toggle neither searches again nor returns a job.
        if (stickyOnly == value) return null
        stickyOnly = value
        return submit(query)
    }

    fun close() {
        active = false
        searchJob?.cancel()
        searching = false
        query = ""
        clearHits()
        clearInk()
    }

    private fun clearInk() {
        inkJob?.cancel(); inkJob = null
        inkHits = emptyList()
        readingInk = false
        focusedInk = null
    }

    private fun searchInk(newQuery: String) {
        // The previous ink job is cancelled first so its late results can't overwrite this query's
        // hits.
        clearInk()
        val search = ink() ?: return
        if (newQuery.isBlank()) return
        readingInk = true
        inkJob = scope.launch {
            try {
                inkHits = search.search(newQuery)
                // Index whatever is new, then ask one more time if anything was added.
                if (search.refresh() > 0) inkHits = search.search(newQuery)
            } catch (e: Exception) {
                // Cancellation is rethrown so clearInk can stop this job. Any other failure is
                // dropped and keeps whatever inkHits were already set.
                if (e is CancellationException) throw e
            } finally {
                readingInk = false
            }
        }
    }

    /** Focus an ink hit and reveal it. */
    fun focusInk(hit: InkPageIndex.Hit) {
        focusedInk = hit
        revealInk(hit)
    }

    private fun clearHits() {
        hits = emptyList()
        noteHits = emptyList()
        currentIndex = -1
    }

    /** Returns the search job so callers can await it; null when no document search was launched. */
    fun submit(newQuery: String): Job? {
        query = newQuery
        // Cancel before clearing so the old job can't write hits into the emptied list.
        searchJob?.cancel()
        clearHits()
        searchInk(newQuery)
        // Ink search was already cleared or started above, so a blank query still clears
        // handwriting hits.
        if (newQuery.isBlank()) { searching = false; return null }
        // Note search runs at once, without a job, so there is nothing to await and null is
        // returned.
        if (stickyOnly) { searching = false; searchNotes(newQuery); return null }
        val doc = document() ?: return null
        searching = true
        val job = scope.launch {
            // Walk from where the reader is, wrapping around to the start.
            val total = pageCount()
            // The page is clamped into range, and to 0 when there are no pages, so the two ranges
            // below never overlap or go past the end.
            val start = currentPage().coerceIn(0, (total - 1).coerceAtLeast(0))
            // With total 5 and start 3 the order is 3, 4, 0, 1, 2. When total is 0 both ranges are
            // empty and the loop does nothing.
            val order = (start until total) + (0 until start)
            val found = mutableListOf<OpenPdfDocument.SearchHit>()
            for (page in order) {
                // A page whose search throws counts as having no hits, so one bad page doesn't
                // stop the rest. Cancellation is rethrown so a superseded search stops.
                val pageHits = runCatching { doc.search(page, newQuery) }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrDefault(emptyList())
                ensureActive()
                if (pageHits.isEmpty()) continue
                found.addAll(pageHits)
                hits = found.sortedWith(compareBy({ it.pageIndex }, { it.charIndex }))
                // First hits: move to the first one at or after the reader's page.
                if (currentIndex < 0) {
                    // Hits found after wrapping sort before start; if every hit is before start,
                    // index is -1 and the first hit is used.
                    val index = hits.indexOfFirst { it.pageIndex >= start }
                    moveTo(if (index >= 0) index else 0)
                } else {
                    // The merges above re-sort the list, so the open find has to be found again.
                    hitsBefore?.let { before ->
                        found.firstOrNull { it === before }
                            ?.let { currentIndex = hits.indexOf(it) }
                    }
                }
            }
            // Runs only when the loop finishes; a cancelled job never reaches it, and close resets
            // the flag instead.
            searching = false
            onSearched()
            // Metadata only: the word count, not the query.
            Analytics.searchInPaper(Analytics.wordCount(newQuery), hits.size, Analytics.Surface.PDF)
        }
        searchJob = job
        return job
    }

    /** Sticky-note search: matching notes become the hits. */
    private fun searchNotes(newQuery: String) {
        val start = currentPage()
        // Notes repeated under the same id count once; matching ignores case.
        noteHits = notes().asSequence()
            .filter { it.kind == "sticky_note" && it.text?.contains(newQuery, ignoreCase = true) == true }
            .distinctBy { it.id }
            // Page order, then by the top of the first rect, descending.
            .sortedWith(compareBy({ it.pageIndex }, { -(it.pageRects.firstOrNull()?.top ?: 0f) }))
            .toList()
        hits = noteHits.mapIndexed { i, n ->
            OpenPdfDocument.SearchHit(n.pageIndex, i, newQuery.length, n.text ?: "", emptyList())
        }
        if (hits.isNotEmpty()) {
            val index = hits.indexOfFirst { it.pageIndex >= start }
            moveTo(if (index >= 0) index else 0)
        }

        onSearched()
        Analytics.searchInPaper(Analytics.wordCount(newQuery), hits.size, Analytics.Surface.PDF)
    }

    fun next() = step(+1)
    fun previous() = step(-1)

    private fun step(delta: Int) {
        if (hits.isEmpty()) return
        // Wraps both ways: at index 0 with 4 hits, previous gives (0 - 1 + 4) % 4 = 3.
        moveTo((currentIndex + delta + hits.size) % hits.size)
    }

    fun jumpTo(index: Int) {
        if (index in hits.indices) moveTo(index)
    }

    private fun moveTo(index: Int) {
        currentIndex = index
        val hit = hits.getOrNull(index) ?: return
        // Kept so the index can be found again after the next merge.
        hitsBefore = hit
        // Note hits reveal the note; text hits reveal the match.
        val note = noteHits.getOrNull(index)
        if (note != null) revealNote(note) else reveal(hit)
    }

    val current: OpenPdfDocument.SearchHit?
        get() = hits.getOrNull(currentIndex)

    /** Hits on a given page, plus the current one if it is on that page. */
    fun hitsOn(pageIndex: Int): Pair<List<OpenPdfDocument.SearchHit>, OpenPdfDocument.SearchHit?> {
        // Read once so the filter and the current hit come from the same list while a running
        // search replaces hits.
        val all = hits
        val cur = all.getOrNull(currentIndex)?.takeIf { it.pageIndex == pageIndex }
        return all.filter { it.pageIndex == pageIndex } to cur
    }

    /** How [FindModel] reaches the open paper's handwriting. */
    class InkSearch(
        /** Every ink hit for a query. */
        val search: suspend (String) -> List<InkPageIndex.Hit>,
        /** Index whatever hasn't been read; returns a count, positive when anything was added. */
        val refresh: suspend () -> Int,
    )
}

package com.bradania.desktop.reader

import android.content.Context
import android.graphics.RectF
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.UsageMeter
import com.bradania.mendeley.reading.InlineMath
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Per-reader state. Document-bound work goes through [PaperSession] and launches
 * on the provided scope, checking that the document is still current before
 * publishing a result; UI toggles are plain Compose state.
 */
class ReaderState(
    private val scope: CoroutineScope,
    private val context: Context,
    val session: PaperSession,
    // Adopted cross-paper figure-slot stash.
    val figureSlot: FigureSlot,
) {
    enum class Mode {
        PDF,
        READING,
    }

    /**
     * Counts every successful pin in this reader's lifetime, including pins from adopted stashes;
     * it is never decremented.
     */
    private var sessionFigurePins = 0

    private var structureJob: Job? = null

    private var closed = false

    @Volatile
    internal var anchorJob: Job? = null
        private set

    // Mask cache, keyed by InlineMath.maskCacheKey.
    private val inlineMathMasks = object : LinkedHashMap<String, ImageBitmap>() {}

    // Width available to the figure slot pane, or null before it is known. The offered/shown
    // flags are live reads of [FigureSlotLayout.fits]/[FigureSlotLayout.room].
    var figureSlotPaneWidth: Float? by mutableStateOf(null)

    /**
     * Run the reading-structure pass for the current document: markdown AST,
     * render-ready items and the source index. Skipped while a pass is running
     * or once the structure is ready.
     */
    private fun loadStructure() {
        val doc = document ?: return
        // A pass already in flight wins, so repeated calls while loading never start a second
        // pass.
        if (structureJob?.isActive == true) return
        // Once Ready, the structure is never reloaded by this method; only a status other than
        // Ready lets it run again.
        if (readingStatus == ReadingStatus.Ready) return
        readingStatus = ReadingStatus.Loading
        structureJob =
            scope.launch {
                try {
                    // The AST JSON arrives through the sink during the background pass and is
                    // published only after the pass returns, together with the other results.
                    var astJson: String? = null
                    val (items, sources, figures) =
                        withContext(BackgroundWork.context) {
                            doc.loadStructure(pageSizes = pageSizes, astJsonSink = { astJson = it })
                        }
                    readingSources = sources
                    readingItems = items
                    readingAstJson = astJson
                    mentions = figures.first
                    // An adopted stash that pins a figure counts as a pin, going through the same
                    // bookkeeping as a user pin.
                    if (figureSlot.adopt(figures.second)) figurePinned()
                    readingStatus = ReadingStatus.Ready
                } catch (failure: CancellationException) {
                    // Cancelled mid-pass: rethrow without publishing a failure.
                    throw failure
                } catch (failure: Exception) {
                    Log.w("BradaniaReader", "structure failed: ${failure::class.simpleName}")
                    readingStatus = ReadingStatus.Failed
                    // The unavailability event is reported only when the user is actually in
                    // reading mode; a failure in PDF mode is only logged.
                    if (mode == Mode.READING) {
                        Analytics.readingModeUnavailable(
                            "ast",
                            UsageMeter.Band.pages(pageCount),
                            "pdfium",
                            "unknown",
                        )
                    }
                    // A failed pass still marks the figure slot loaded (with no figures)
                    // unless it already is.
                    if (!figureSlot.loaded) figureSlot.adopt(emptyList())
                }
                // Persisted anchors settle once the structure is ready.
                if (readingStatus == ReadingStatus.Ready) settleAnchors()
            }
    }

    /**
     * Settle persisted anchors for the current document once the structure is ready.
     * The captured [doc] gates stale completions so a slow pass cannot land on a
     * replaced or closed document. Returns the launched job, or null when there is
     * nothing to settle.
     */
    fun settleAnchors(force: Boolean = false): Job? {
        val doc = document ?: return null
        if (readingStatus != ReadingStatus.Ready) return null
        val job = scope.launch {
            // The identity check (===) on the captured document, together with the closed flag,
            // lets the session drop results for a document that was replaced or closed while
            // settling ran.
            session.settleAnchors(doc, isCurrent = { document === doc && !closed }, force = force)
        }
        // Only the most recent job is kept; an earlier one is not cancelled here.
        anchorJob = job
        return job
    }

    /**
     * Render [region] (in points) of [pageIndex] at [pxPerPoint], or null when there
     * is no document or page, or the render yields nothing.
     */
    suspend fun renderRegion(pageIndex: Int, region: RectF, pxPerPoint: Float): ImageBitmap? {
        val doc = document ?: return null
        // getOrNull covers negative or out-of-range page indexes as well as sizes not yet loaded.
        val pageHeight = pageSizes.getOrNull(pageIndex)?.height?.toFloat() ?: return null
        return RegionRender.render(doc, pageIndex, region, pxPerPoint, pageHeight)
    }

    /**
     * Inline-math overlay mask for the char box [box] (in points) on [pageIndex],
     * rendered from the page at the scale bucket for [pxPerPoint]. Masks are cached
     * by page, box and bucket. Null when there is no document or page, or the render
     * yields nothing.
     */
    suspend fun inlineMathMask(pageIndex: Int, box: RectF, pxPerPoint: Float): ImageBitmap? {
        // The key uses the scale bucket rather than the raw pxPerPoint, so nearby zoom levels
        // share one cached mask.
        val scale = InlineMath.maskScaleBucket(pxPerPoint)
        val key = InlineMath.maskCacheKey(pageIndex, box.left, box.top, box.right, box.bottom, scale)
        // Cache hit first; document and page sizes are only read on a miss.
        synchronized(inlineMathMasks) {
            // The lock is held only for the lookup, not during rendering. Two concurrent misses on
            // the same key may both render; the later write replaces the earlier one.
            inlineMathMasks[key]
        }?.let { return it }
        val doc = document ?: return null
        val pageHeight = pageSizes.getOrNull(pageIndex)?.height?.toFloat() ?: return null
        val tile = RegionRender.render(doc, pageIndex, box, scale, pageHeight, 0f) ?: return null
        // Building the mask is CPU work, so it runs on the Default dispatcher instead of the
        // caller's context.
        val mask = withContext(Dispatchers.Default) { applyInlineMathMask(tile) }
        synchronized(inlineMathMasks) { inlineMathMasks[key] = mask }
        return mask
    }

    // --- Cross-paper figure slot ------------------------------

    /**
     * Whether the pane fits the current width; an unknown width reads as fitting.
     */
    val figureSlotOffered: Boolean get() = figureSlotPaneWidth?.let { FigureSlotLayout.fits(it) } ?: true

    /**
     * Whether the pane is shown: a figure is pinned, a document is open and there is
     * room beside the sidebar.
     */
    val figureSlotShown: Boolean
        get() = figureSlot.pinned != null &&
            document != null &&
            (figureSlotPaneWidth?.let { FigureSlotLayout.fits(FigureSlotLayout.room(it, sidebarVisible)) } ?: true)

    /**
     * Pin the figure for [captionId] in the slot. Returns whether it was pinned.
     */
    fun pinFigure(captionId: String): Boolean =
        if (figureSlot.pin(captionId)) {
            figurePinned()
            true
        } else {
            false
        }

    /**
     * Shared bookkeeping for every successful pin: counts it, reports the feature use,
     * and hides the sidebar when the pane would not fit beside it.
     */
    private fun figurePinned() {
        sessionFigurePins += 1
        UsageMeter.figurePinned()
        HintCenter.featureUsed(HintId.FIGURE_PANEL)
        HintCenter.featureUsed(HintId.READING_MODE_FIGURES)
        // With an unknown pane width the sidebar is left as it is.
        figureSlotPaneWidth?.let { width ->
            if (sidebarVisible && !FigureSlotLayout.fits(FigureSlotLayout.room(width, true))) {
                sidebarVisible = false
            }
        }
    }

    /**
     * Toggle the figure slot: a pending open is cancelled, a pinned figure is
     * unpinned, and otherwise the slot opens near the current page (the reading
     * view's top page in reading mode), or reports that there is no room.
     */
    fun toggleFigureSlot() {
        if (document == null) return
        when {
            // Order matters: a pending open is cancelled before any pinned figure is considered,
            // and a pinned figure is unpinned before the room check, so the toggle can always
            // close.
            figureSlot.pendingPage != null -> figureSlot.cancelPending()
            figureSlot.pinnedId != null -> figureSlot.unpin()
            !figureSlotOffered -> figureSlot.setNotice(FigureSlot.Notice.NO_ROOM)
            else -> {
                // In reading mode the reading view's top page is the hint; if that is null, the
                // PDF current page is used.
                val hintPage = if (mode == Mode.READING) readingTopPage() else null
                // openNear may return null, so only an explicit true counts as a pin.
                if (figureSlot.openNear(hintPage ?: currentPage) == true) {
                    figurePinned()
                    Analytics.featureUsed(
                        Analytics.Feature.FIGURE_SLOT_OPENED,
                        surface = if (mode == Mode.READING) Analytics.Surface.READING else Analytics.Surface.PDF,
                    )
                }
            }
        }
    }

}

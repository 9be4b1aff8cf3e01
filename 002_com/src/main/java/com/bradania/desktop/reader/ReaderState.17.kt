package com.bradania.desktop.reader

import android.content.Context
import android.graphics.RectF
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.ImageBitmap
import com.bradania.desktop.ocr.PaperOcr
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.ocr.OcrFigureCaptions
import com.bradania.zotero.reading.InlineMath
import com.bradania.zotero.ui.AppPrefs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged

class ReaderState(
    val paper: OpenPaper,
    private val context: Context,
) {

    /**
     * SupervisorJob keeps one failed child, such as an anchor settle or a render, from cancelling
     * the scope and every other job the reader runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val session = PaperSession(paper, context, scope)

    private val figureSlot = FigureSlot()

    private var closed = false

    val ocr: PaperOcr = session.ocr

    /** Figure captions recognised from the OCR layer; null without a document or layer, or on failure. */
    private suspend fun recognizedFigures(): List<SlotFigure>? {
        val doc = document ?: return null
        val layer = ocr.layer() ?: return null
        return try {
            val found = withContext(BackgroundWork.context) {
                OcrFigureCaptions.load(ocr.key, layer, paper.file.length()) { page ->
                    doc.renderPage(page)
                }
            }
            found.captions.map { SlotFigures.recognized(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("BradaniaReader", "recognised captions failed: ${e::class.simpleName}")
            null
        }
    }

    @Volatile
    internal var anchorJob: Job? = null
        private set

    /** Settles anchors for the open document; the work stops once the document changes or the reader closes. */
    fun settleAnchors(force: Boolean = false): Job? {
        val doc = document ?: return null
        if (readingStatus != ReadingStatus.Ready) return null
        return scope.launch {
            // The predicate is checked against the document captured at launch; once another
            // document opens or the reader closes, the settle sees false and stops.
            session.settleAnchors(doc, { document === doc && !closed }, force)
        }.also { anchorJob = it }
    }

    /** Watches the file annotations setting for [doc], replacing any earlier watch. */
    private var fileAnnotationsWatch: Job? = null

    private fun followFileAnnotations(doc: OpenPdfDocument) {
        // Cancelling the earlier watch first keeps a previous document from still receiving
        // annotation toggles after the new one is followed.
        fileAnnotationsWatch?.cancel()
        fileAnnotationsWatch = scope.launch {
            // distinctUntilChanged means the setting is applied once per actual change, not on
            // every snapshot that reads it.
            snapshotFlow { AppPrefs.showsFileAnnotations }
                .distinctUntilChanged()
                .collect { show ->
                    enableFileAnnotations(doc, show)
                }
        }
    }

    // ── Crop / zoom rendering ──

    /**
     * Renders [region] (a page-point [RectF]) of page [pageIndex] at [pxPerPoint];
     * returns `null` without a document or for an unknown page.
     */
    suspend fun renderRegion(pageIndex: Int, region: RectF, pxPerPoint: Float): ImageBitmap? {
        val doc = document ?: return null
        val size = pageSizes.getOrNull(pageIndex) ?: return null
        return RegionRender.render(doc, pageIndex, region, pxPerPoint, size.height.toFloat())
    }

    /** Inline math masks, cached per page, box and zoom bucket. */
    private val inlineMathMasks = mutableMapOf<String, ImageBitmap>()

    suspend fun inlineMathMask(pageIndex: Int, box: RectF, pxPerPoint: Float): ImageBitmap? {
        val bucket = InlineMath.maskScaleBucket(pxPerPoint)
        val key = InlineMath.maskCacheKey(
            pageIndex, box.left, box.top, box.right, box.bottom, bucket)
        // The cache is read and written under its own lock because the suspend call may resume on
        // another thread; two callers missing together both render, and the last write wins.
        synchronized(inlineMathMasks) { inlineMathMasks[key] }?.let { return it }
        val doc = document ?: return null
        val size = pageSizes.getOrNull(pageIndex) ?: return null
        // The region is rendered at the bucketed scale, not the exact pxPerPoint, so nearby zoom
        // levels share one cached mask.
        val rendered = RegionRender.render(
            doc, pageIndex, box, bucket, size.height.toFloat(), 0f) ?: return null
        return withContext(Dispatchers.Default) { buildInlineMathMask(rendered) }
            .also { synchronized(inlineMathMasks) { inlineMathMasks[key] = it } }
    }

    /** The measured width of the space the figure slot may claim; null until laid out. */
    private val figureSlotPaneWidthState:
        MutableState<Float?> = mutableStateOf<Float?>(null)
    var figureSlotPaneWidth: Float?
        get() = figureSlotPaneWidthState.value
        set(value) { figureSlotPaneWidthState.value = value }

    /** Whether the bare pane width fits the figure slot; true until laid out. */
    val figureSlotOffered: Boolean
        get() {
            // Before the first layout there is no width, so the slot is offered rather than
            // hidden.
            val width = figureSlotPaneWidth ?: return true
            return FigureSlotLayout.fits(width)
        }

    /**
     * A pinned figure is shown while a document is open and the room left
     * beside the sidebar still fits the slot; true until laid out.
     */
    val figureSlotShown: Boolean
        get() = figureSlot.pinned != null &&
            document != null &&
            (figureSlotPaneWidth?.let { width ->
                FigureSlotLayout.fits(FigureSlotLayout.room(width, sidebarVisible))
            } ?: true)

    fun pinFigure(captionId: String): Boolean {
        // A pin that fails leaves figurePinned uncalled and returns false.
        if (!figureSlot.pin(captionId)) return false
        figurePinned()
        return true
    }

}

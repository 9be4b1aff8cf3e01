package com.bradania.desktop.reader

import android.content.Context
import android.util.Log
import androidx.compose.runtime.snapshotFlow
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.AnchorDocument
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.pdf.ocr.OcrFigureCaptions
import com.bradania.zotero.reading.ReadingAstCache
import com.bradania.zotero.reading.ReadingRefusal
import com.bradania.zotero.reading.StructureMention
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@OptIn(kotlinx.coroutines.FlowPreview::class)
class ReaderState(
    private val paper: OpenPaper,
    internal val scope: CoroutineScope,
    private val context: Context,
) {
    enum class Mode { PDF, READING }

    enum class Tool { SELECT, STICKY, AREA, TEXT, IMAGE, PEN, ERASER, MARKER }

    private val sessionModes = mutableSetOf<String>()
    internal val figureSlot = FigureSlot()
    internal val figureHover = FigureHoverState(figureSlot, AnchorId, EdgeId, stage)
    /** The in-flight reading structure build; structureStampPages waits for it. */
    private var structureJob: Job? = null
    /** Recognition figures merged over the structure figures. */
    internal var recognizedSlotFigures: List<SlotFigure> = emptyList()
    /**
     * Null until a structure load ends; an empty list after a failed one.
     */
    internal var astSlotFigures: List<SlotFigure>? = null
    /** Serialises figure publication. */
    private val figuresLock = Mutex()
    internal var readingAnchors: AnchorDocument? = null
    internal var readingEnvelope: String? = null
    /** Figure mentions from the reading structure. */
    private var structureMentions: List<StructureMention>? = null
    /** Whether this paper's layout fingerprint has been noted. */
    private var fingerprintNoted = false
    internal val find = FindModel(scope, context) { document }

    internal var closed = false

    /** Keeps the PDF scrolled to the reading view's top page. */
    suspend fun followReadingWithPdf() {
        snapshotFlow { readingTopPage() }
            .filterNotNull()
            .distinctUntilChanged()
            .drop(1)
            .debounce(250)
            .collect { scrollTo(it) }
    }

    /** Whether this paper is on the free surface. */
    val freeSurface: Boolean get() = Paywall.isFreeSurface(paper)

    /** Entering reading mode on an own-library paper ticks the first-steps checklist. */
    private fun noteReadingModeStep() {
        if (paper.isOwnLibraryPaper) FirstStepsChecklist.noteReadingDone()
    }

    /** Flips between PDF and reading mode. */
    fun toggleMode() {
        figureHover.dismiss()
        // Leaving reading mode is never gated. Only entering it passes the paywall check.
        if (mode == Mode.READING) {
            mode = Mode.PDF
            return
        }
        // Reading mode is a paid surface.
        if (!Paywall.requirePaidSurface(Analytics.PaywallGate.READING_MODE, freeSurface = freeSurface)) return
        HintCenter.featureUsed(HintId.READING_MODE)
        mode = Mode.READING
        sessionModes += "reading"
        noteReadingModeStep()
        find.close()
        // Reading mode always starts with the select tool, and find is closed before that.
        tool = Tool.SELECT
        // A load already in progress is left to finish. noteLayoutFingerprint below only acts once
        // the status is Ready.
        if (readingStatus == ReadingStatus.Idle || readingStatus == ReadingStatus.Failed) loadStructure()
        noteLayoutFingerprint()
    }

    /** Notes this paper's PDF-layout fingerprint once, when reading mode is ready. */
    private fun noteLayoutFingerprint() {
        // Runs from both toggleMode and the end of loadStructure. Whichever call finds reading
        // mode Ready first records the fingerprint, and only once per paper.
        if (fingerprintNoted || mode != Mode.READING || readingStatus != ReadingStatus.Ready) return
        val doc = document ?: return
        val envelope = readingEnvelope ?: return
        // The flag is set before the background work starts, so a failed or skipped recording is
        // not retried.
        fingerprintNoted = true
        scope.launch(BackgroundWork.context) {
            runCatching {
                val pages = doc.pages()
                // The fingerprint is recorded only when every page reports OK. One bad page skips
                // the whole paper.
                if (pages.any { it.status != PageStatus.OK }) return@launch
                recordLayoutFingerprint(envelope, pages.map { it.fingerprint })
            }
        }
    }

    /** Loads the reading structure in the background and publishes its figures. */
    private fun loadStructure() {
        val doc = document ?: return
        // A load already running is not started twice. A Ready structure is never rebuilt, so only
        // Idle or Failed states reload.
        if (structureJob?.isActive == true) return
        if (readingStatus == ReadingStatus.Ready) return
        readingStatus = ReadingStatus.Loading
        structureJob = scope.launch {
            try {
                val loaded = withContext(BackgroundWork.context) {
                    LoadedStructure(
                        envelope = canonicalStamp(doc),
                        anchors = doc.bradaniaAnchors.load(),
                        sources = doc.mapBradaniaSourceRefs() { null },
                        items = doc.bradaniaItems
                            ?.map { it.toDesktopItem(doc.pagePresences()) }
                            ?: emptyList(),
                        mentions = doc.mapBradaniaMentions() { null }.groupBy(StructureMention::slot),
                        slotFigures = doc.bradaniaFigures?.map { figure ->
                            SlotFigure(
                                slot = figure.slot,
                                figId = figure.figId,
                                page = figure.page,
                                cropUrl = figure.cropUrl?.takeIf(localUrl::matches),
                                numberHint = figure.numberedLabel,
                                captionArea = figure.captionArea?.let { caption ->
                                    SlotFigure.CaptionArea(caption.page, caption.rect)
                                },
                            )
                        } ?: emptyList(),
                        noteIds = doc.timeMachineCitationLinks().mapTo(mutableSetOf()) { it.item },
                        structureMentions = doc.mapBradaniaMentions() { null },
                    )
                }
                // Results are assigned together only after the whole background build succeeds. A
                // failure part-way leaves the earlier reading data in place.
                readingEnvelope = loaded.envelope
                readingAnchors = loaded.anchors
                readingSources = loaded.sources
                readingItems = loaded.items
                mentions = loaded.mentions
                astSlotFigures = loaded.slotFigures
                readingNoteIds = loaded.noteIds
                structureMentions = loaded.structureMentions
                if (publishFigures()) figurePinned()
                readingStatus = ReadingStatus.Ready
                noteLayoutFingerprint()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope is not reported as a failed
                // structure load or counted in analytics.
                throw e
            } catch (e: Exception) {
                Log.w("BradaniaReader", "structure failed: ${e::class.simpleName}")
                readingStatus = ReadingStatus.Failed
                // Unavailability is reported only while the user is in reading mode. A failure
                // after switching back to PDF is only logged.
                if (mode == Mode.READING) {
                    val refusal = ReadingRefusal.structure(e, pageCount)
                    Analytics.readingModeUnavailable(
                        rendering = "ast",
                        pageBand = UsageMeter.Band.pages(pageCount),
                        source = "pdfium",
                        textLayer = refusal.textLayer,
                        reason = refusal.reason,
                    )
                }
                // Without a structure there are no structure figures.
                astSlotFigures = emptyList()
                structureMentions = emptyList()
                if (publishFigures()) figurePinned()
            }
            // Anchors settle only after a successful load, and after the figures have been
            // published.
            if (readingStatus == ReadingStatus.Ready) settleAnchors()
        }
    }

    /** The reading structure cache directory. */
    internal fun getStructureCacheDir(): File = File(context.cacheDir, "reading")

    /** Stamps this paper's pages against the structure cache once the structure load has finished. */
    internal suspend fun structureStampPages(): ReadingAstCache.StampPages? {
        // Waits for any in-flight structure load so the stamp sees the cache that load writes.
        // With no load ever started this returns at once.
        structureJob?.join()
        return ReadingAstCache.stampPages(paper.fileId, paper.file, getStructureCacheDir())
    }

    /** Merges the structure figures with the recognized ones and hands them to the figure
     * slot, returning what the slot's adopt reports. */
    private suspend fun publishFigures(): Boolean = figuresLock.withLock {
        // Null means no structure load has completed yet. Publishing waits for it, so recognition
        // alone never reaches the slot.
        val structure = astSlotFigures ?: return@withLock false
        // A null result keeps the last recognized figures instead of clearing them.
        recognizedFigures()?.let { recognizedSlotFigures = it }
        figureSlot.adopt(
            OcrFigureCaptions.merged(
                structure = structure,
                recognized = recognizedSlotFigures,
                numberOf = { it.slot },
                labelOf = { it.numberHint },
            ),
        )
    }

    /** Republishes the figures once recognition has finished. */
    private fun refreshFiguresAfterRecognition() {
        // Skips work after close, and skips it before the first structure publish, which picks up
        // the recognized figures itself.
        if (astSlotFigures == null || closed) return
        scope.launch { if (publishFigures()) figurePinned() }
    }
}

package com.bradania.desktop.ocr

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.desktop.reader.BackgroundWork
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PdfiumEngine
import com.bradania.zotero.pdf.ocr.OcrLayerCache
import com.bradania.zotero.pdf.ocr.OcrPage
import com.bradania.zotero.pdf.ocr.OcrStatus
import com.bradania.zotero.pdf.ocr.OcrTextLayer
import com.bradania.zotero.pdf.ocr.OcrTextLayerCache
import com.bradania.zotero.reader.OcrTextUnderStroke
import com.bradania.zotero.reader.TextUnderStroke

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One open paper's recognized text, as the reader's drawing and selection code sees it
 * through [textUnderStroke], together with the paper's recognition status and notices.
 */
class PaperOcr(
  private val paper: OpenPaper,
  private val scope: CoroutineScope,
  private val password: () -> String?,
  private val onProgress: () -> Unit = {},
) {
  // The absolute path is the key shared with the cache and the hold, so its status reports match
  // this paper.
  val key: String = paper.file.absolutePath

  private val cache: OcrLayerCache get() = DesktopOcr.cache

  /** The paper's state as of the last update here. Snapshot state, so a composable reading
   * it recomposes when recognition starts, advances, or lands. */
  var status: OcrStatus by mutableStateOf(cache.status(key))
    private set

  /**
   * True once a recognition pass has run to its end, and false again once the reader
   * dismisses it.
   */
  var finishedNotice by mutableStateOf(false)
    private set

  enum class Blocked { TURNED_OFF, NO_LANGUAGE, UNAVAILABLE }

  /** Why recognition can't run on a paper that has scanned pages, or null. */
  var blocked by mutableStateOf<Blocked?>(null)
    private set

  var blockedDismissed by mutableStateOf(false)
    private set

  /**
   * The cache reports every paper's status changes; only this paper's key is acted on.
   */
  private val listener: (String, OcrStatus) -> Unit = { changed, next ->
    if (changed == key) {
      // Only Recognizing -> Ready is a pass that ran to its end.
      if (status is OcrStatus.Recognizing && next == OcrStatus.Ready) finishedNotice = true
      status = next
      onProgress()
    }
  }
  private var held = false
  private var startJob: Job? = null
  private var closed = false

  init {
    OcrTextLayerCache.addListener(listener)
  }

  fun layer(): OcrTextLayer? = cache.cached(key)
  fun page(pageIndex: Int): OcrPage? = layer()?.page(pageIndex)
  val recognizing: Boolean get() = status is OcrStatus.Recognizing

  // One instance for the open paper's whole life; it reads the current layer on each call.
  val textUnderStroke: TextUnderStroke = OcrTextUnderStroke(::layer)

  /**
   * Starts recognizing the paper when OCR may run on it, or records why it can't.
   *
   * Failures other than cancellation are dropped, so this never disturbs the open paper.
   */
  fun start(document: OpenPdfDocument) {
    // Companion papers never take a hold or start recognition, and nothing restarts after close.
    if (closed || paper.isCompanion) return
    // The hold is taken once per instance, however often start runs, so close releases exactly one
    // hold.
    if (!held) {
      held = true
      DesktopOcr.hold(key)
    }
    startJob?.cancel()
    // Cancelling the previous launch first means only the latest start decides the blocked notice
    // and the cache start, so a restart never races an older pass.
    startJob = scope.launch {
      try {
        val availability = DesktopOcr.availabilityNow()
        // Off-platform there is no notice either.
        if (availability == OcrAvailability.NotWindows) return@launch

        // The reasons the user can act on are only worth showing on a paper that needs
        // them: one that already has text saves nothing by being recognized.
        val plan = DesktopOcr.plan
        // Order matters: a paper turned off reports that before engine availability, and
        // availability before a missing language.
        val blockedBy = when {
          !DesktopOcr.mayRecognize(paper) -> Blocked.TURNED_OFF
          availability !is OcrAvailability.Available -> Blocked.UNAVAILABLE
          !plan.usable -> Blocked.NO_LANGUAGE
          else -> null
        }
        if (blockedBy != null) {
          // A blocked reason is shown only when the document has scanned pages; a paper that
          // already has text clears any notice.
          blocked = if (hasScannedPages(document)) blockedBy else null
          return@launch
        }
        blocked = null
        // The smart cast is safe here because any other availability already returned through
        // UNAVAILABLE.
        availability as OcrAvailability.Available
        val file = paper.file
        val store = DesktopOcr.store()
        cache.start(key, store) {
          DesktopOcrPageSource.over(
            file = file,
            open = { PdfiumEngine.open(file, password()) },
            engine = DesktopOcr.engine,
            plan = plan,
            maxImageDimension = availability.maxImageDimension,
          )
        }
      } catch (t: CancellationException) {
        // Cancellation must propagate so a cancelled launch ends instead of being swallowed by the
        // catch below.
        throw t
      } catch (_: Exception) {
        // Asking whether to start is not strong enough to risk the paper for: drop the
        // attempt.
      }
    }
  }

  /** The reader's retry: a blocked notice shows again if it still applies. */
  fun restart(document: OpenPdfDocument) {
    // Clearing the dismissal first lets the blocked notice that start may set be visible again.
    blockedDismissed = false
    start(document)
  }

  fun dismissFinishedNotice() {
    finishedNotice = false
  }

  fun dismissBlocked() {
    blockedDismissed = true
  }

  /** Stops listening and releases this paper's hold on recognition. */
  fun close() {
    if (closed) return
    // Marking closed before cancelling makes a later start return at once rather than take a new
    // hold.
    closed = true
    startJob?.cancel()
    OcrTextLayerCache.removeListener(listener)
    if (held) DesktopOcr.release(key)
  }

  /** Whether the document has pages that look scanned, checked off the UI thread. */
  private suspend fun hasScannedPages(document: OpenPdfDocument): Boolean =
    withContext(BackgroundWork.context) {
      // Sparse visible text on the first pages means the PDF is likely image-only.
      (0 until minOf(document.pageCount(), SCANNED_LOOK_PAGES)).any { index ->
        runCatching { document.visibleTextCharacterCount(index) }.getOrDefault(0) < cache.minimumTextCharacters
      }
    }

  private companion object {
    /** How many pages the scan is judged from, when the paper has that many. */
    const val SCANNED_LOOK_PAGES = 12
  }
}

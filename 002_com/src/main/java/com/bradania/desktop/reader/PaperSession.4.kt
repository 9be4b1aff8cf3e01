package com.bradania.desktop.reader

import android.util.Log
import androidx.compose.runtime.mutableStateOf
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.MarginStampCleanup
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.pdf.OpenPdfDocument
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class PaperSession(
  private val annotations: AnnotationDocModel,
  val ink: InkDocModel,
  private val anchoring: PaperAnchoring,
  private val loaded: CompletableDeferred<Unit>,
  private val editDispatcher: CoroutineDispatcher,
) {
  private val editLock = Mutex()

  // Ink mutations run on the edit dispatcher under the edit lock, after loading has finished.
  // Returns whether the stored ink doc was replaced by the operation.
  internal suspend fun maintainInk(op: suspend (InkDocModel) -> Unit): Boolean =
    withContext(editDispatcher) {
      loaded.await()
      editLock.withLock {
        val before = ink.doc
        op(ink)
        // Identity comparison: an op that edits the existing doc in place reports false, only
        // swapping in a new doc object counts as replaced.
        ink.doc !== before
      }
    }

  private val lastReanchorState = mutableStateOf<PaperAnchoring.Summary?>(null)
  var lastReanchor: PaperAnchoring.Summary?
    get() = lastReanchorState.value
    private set(value) {
      lastReanchorState.value = value
    }

  fun dismissReanchor() {
    lastReanchor = null
  }

  /**
   * Replay of one lets a collector that subscribes after an import still receive it, and tryEmit
   * never fails with a replay buffer and no subscribers.
   */
  private val archiveImports = MutableSharedFlow<Unit>(replay = 1)
  val archiveImported: SharedFlow<Unit> = archiveImports.asSharedFlow()

  fun noteArchiveImported() {
    archiveImports.tryEmit(Unit)
  }

  // Failures other than cancellation are logged and the settle result is skipped.
  suspend fun settleAnchors(
    pdf: OpenPdfDocument,
    isOpen: () -> Boolean,
    force: Boolean = false,
  ) {
    loaded.await()
    val summary =
      try {
        anchoring.settle(pdf, isOpen, ::maintain, force)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Log.w("BradaniaPaper", "anchors: ${e::class.simpleName}")
        null
      } ?: return
    lastReanchor = summary
    // Only a settle that moved at least one anchor triggers a sync.
    if (summary.moved > 0) {
      sync(true)
    }
  }

  // Waits for sync to go idle, then removes margin stamps found on candidate pages.
  // Failures other than cancellation are logged and treated as no change.
  suspend fun takeOutMarginStamps(
    pageStamps: MarginStampCleanup.PageStamps,
    isOpen: () -> Boolean,
  ) {
    loaded.await()
    // Waiting for idle sync first keeps the candidate pages and stamps from being read while a
    // sync may still change the annotation doc.
    awaitSyncIdle()
    val pages = annotations.doc?.let { MarginStampCleanup.candidatePages(it) } ?: emptySet()
    if (pages.isEmpty()) {
      return
    }
    val changed =
      try {
        val stamps = pageStamps.on(pages)
        // A session closed during the stamp lookup skips the edit.
        if (stamps.isEmpty() || !isOpen()) {
          return
        }
        maintain { it.takeOutMarginStamps(stamps) }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Log.w("BradaniaPaper", "margin stamps: ${e::class.simpleName}")
        false
      }
    if (changed) {
      sync(true)
    }
  }

}

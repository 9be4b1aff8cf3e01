package com.bradania.desktop.reader

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.sync.SyncFailureKind
import com.bradania.zotero.zotero.ZoteroRefusal
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class PaperSession(
  private val scope: CoroutineScope,
  private val anchoring: PaperAnchoring,
  val retry: SyncRetryScheduler,
) {
  private var periodicJob: Job? = null

  private var notesFolderJob: Job? = null

  private var inkSyncJob: Job? = null

  private var closingJob: Job? = null
  private var disposed = false

  /**
   * Writes the notes folder, waits for the reading-state flush, then polls until no sync is running
   * or scheduled before calling [onIdle].
   */
  internal fun beginClosing(onIdle: () -> Unit) {
    // Calling beginClosing again restarts the wait, so onIdle runs for the latest call only.
    closingJob?.cancel()
    closingJob = scope.launch {
      writeNotesFolderNow(true)
      flushReadingState()?.join()
      // Polling stops when the job is cancelled, so a revived session never reaches onIdle.
      while (isActive && (isSyncRunning() || retry.isScheduled)) {
        delay(250)
      }
      onIdle()
    }
  }

  /** Cancels a pending [beginClosing] wait. */
  internal fun revive() {
    closingJob?.cancel()
    closingJob = null
  }

  internal fun dispose() {
    // The flag is set before the jobs are cancelled, so code running during teardown already sees
    // the session as disposed.
    disposed = true
    anchoring.close()
    periodicJob?.cancel()
    notesFolderJob?.cancel()
    inkSyncJob?.cancel()
    retry.close()
  }


  internal data class Unsent(val count: Int, val paused: Boolean, val refusal: ZoteroRefusal? = null)

  internal data class Waiting(val kind: SyncFailureKind, val pending: Int, val inkOwed: Boolean = false) {
    /**
     * Owed ink counts as unsent even when no items are pending.
     */
    val hasUnsent: Boolean
      get() = pending > 0 || inkOwed
  }

  /**
   * Returns the round's [outcome] when the model still holds the [sent] bytes; otherwise marks
   * [drawnMeanwhile] and merges the outcome into [current]. A failed merge sets [mergeFailed] and
   * yields null.
   */
  private fun adoptInkOutcome(
    sent: ByteArray?,
    outcome: ByteArray?,
    drawnMeanwhile: Ref.BooleanRef,
    mergeFailed: Ref.BooleanRef,
    current: ByteArray?,
  ): ByteArray? {
    // Identity is checked before content, so an unchanged array skips the byte compare. A null
    // current model takes the outcome as is.
    if (current == null || current == sent || current.contentEquals(sent)) {
      return outcome // model unchanged since the round was sent
    }
    // The model changed during the round: merge the round's result into it.
    drawnMeanwhile.element = true
    // A throwing merge and a null merge result are treated alike: both set mergeFailed and return
    // null, so the caller must not apply the outcome.
    return runCatching { BradaniaCore.mergeInkRound(current, outcome) }.getOrNull() ?: run {
      mergeFailed.element = true
      null
    }
  }

  companion object
}

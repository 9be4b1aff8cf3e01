package com.bradania.desktop.export

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.bradania.desktop.cite.PaperBibliography
import com.bradania.desktop.reader.ReaderState
import com.bradania.mendeley.billing.BillingStore

import kotlinx.coroutines.delay

/**
 * How long a finished hand-off notice stays on screen before it
 * dismisses itself.
 */
private const val NOTICE_MILLIS = 8_000L

@Composable
fun HandOffButtons(
  state: ReaderState,
  modifier: Modifier = Modifier,
) {
  // Both menus start collapsed; the longer overload lets a caller open one up front.
  HandOffButtons(state, modifier, exportExpanded = false, importExpanded = false)
}

/**
 * The paper's hand-offs as two menus, **Export** and **Import**, with
 * the notice of the current [HandOffJobs] job drawn over them.
 */
@Composable
fun HandOffButtons(
  state: ReaderState,
  modifier: Modifier,
  exportExpanded: Boolean,
  importExpanded: Boolean = false,
) {
  val jobs = state.handOff
  // Remembered per state, so recomposition reuses one PaperExport and a new ReaderState builds a
  // fresh one.
  val export = remember(state) { PaperExport(state) }
  // Refresh the paper's bibliography once per document, and only
  // when the app is unlocked.
  val unlocked = BillingStore.entitlements.isUnlocked()
  // Keyed on both values, so unlocking while a document is open triggers the refresh without
  // reopening the document.
  LaunchedEffect(state.paper.documentId, unlocked) {
    if (unlocked) PaperBibliography.refresh(state.paper)
  }
  Box(modifier = modifier) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Both menus share one export and one job list, so a hand-off from either shows in the same
      // notice.
      ExportMenu(state, export, jobs, exportExpanded)
      ImportMenu(state, export, jobs, importExpanded)
    }
    // The notice card is drawn over the menus in the same box.
    jobs.shown?.let { job ->
      HandOffNoticeCard(job, onDismiss = { jobs.dismiss(it) })
      // Finished notices dismiss themselves after NOTICE_MILLIS;
      // busy ones and errors stay until dismissed.
      if (!job.busy && !job.isError) {
        // Keyed on the job, so a new shown job restarts the timer and leaving composition cancels
        // it, which stops a stale delay from dismissing a later notice.
        LaunchedEffect(job) {
          delay(NOTICE_MILLIS)
          jobs.dismiss(job)
        }
      }
    }
  }
}

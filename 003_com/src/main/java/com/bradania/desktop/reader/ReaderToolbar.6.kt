package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.mendeley.help.HintId
import kotlin.ranges.coerceIn

@Composable
private fun SyncIndicator(state: ReaderState) {
    // Offline/local paper — no sync at all, so we never pretend
    // anything is syncing.
    if (state.paper.isLocal) {
        Text(
            Strings["reader.sync.local"],
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Returns early, so a local paper never shows the pending badge, the spinner or the
        // tooltip.
        return
    }
    val status = state.syncStatus
    val retry = state.session.retry.status
    val pending = state.pendingPushCount
    // Map the current status to a short, self-explanatory label.
    val label = when {
        // Order matters: a running sync outranks a scheduled retry, and an unpaused retry replaces
        // the Done, Failed or Locked label. A paused retry falls through to the status.
        status is ReaderState.SyncStatus.Running -> Strings["reader.sync.running"]
        // An automatic retry is scheduled — show the countdown instead of a terminal "failed".
        retry != null && !retry.paused ->
            Strings["reader.sync.retryIn", retry.delaySeconds, retry.attempt, retry.max]
        status is ReaderState.SyncStatus.Done ->
            if (status.pushFailures > 0) Strings["reader.sync.partial"]
            else Strings["reader.sync.done"]
        status is ReaderState.SyncStatus.Failed -> Strings["reader.sync.failed"]
        status is ReaderState.SyncStatus.Locked -> Strings["reader.sync.locked"]
        else -> null // Nothing to show — stay quiet.
    }
    if (label != null) {
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = if (status is ReaderState.SyncStatus.Failed)
                MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // Pending-changes badge — flags unsynced changes while no sync is running.
    if (pending > 0 && status !is ReaderState.SyncStatus.Running) {
        Text(
            Strings["reader.sync.pending", pending],
            modifier = Modifier
                .padding(start = 6.dp)
                .background(MaterialTheme.colorScheme.secondaryContainer, CircleShape)
                .padding(horizontal = 6.dp, vertical = 1.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            maxLines = 1,
        )
    }
    // The spinner takes the tooltip's place, so details are only reachable between syncs.
    if (status is ReaderState.SyncStatus.Running) {
        CircularProgressIndicator(
            modifier = Modifier.padding(horizontal = 8.dp).size(16.dp),
            strokeWidth = 2.dp,
        )
    } else {
        // Hovering the indicator reveals more detail about the sync status.
        IconTip(Strings["reader.sync"], modifier = Modifier.hintAnchor(HintId.SYNC_CONFLICT)) {
            syncIndicatorContent(state)
        }
    }
}

/**
 * Keeps zoom within 0.25–6×; e.g. 5 × 1.5 = 7.5 becomes 6.
 */
fun clampZoom(zoom: Float): Float = zoom.coerceIn(0.25f, 6f)

/**
 * With no zoom set, a factor of 1.25 gives 1.5.
 */
fun zoomBy(state: ReaderState, factor: Float) {
    // Multiply from the current zoom, falling back to 1.2× when none is set yet.
    state.zoom = clampZoom((state.zoom ?: 1.2f) * factor)
}

// Parses the typed 1-based page number, jumps to it if valid, then dismisses the popup.
private fun submitGoToPage(onDismiss: () -> Unit, text: MutableState<TextFieldValue>, state: ReaderState) {
    text.value.text.trim().toIntOrNull()?.let {
        // Converts to 0-based and clamps: with 10 pages, "0" goes to 0 and "15" to 9.
        // coerceAtLeast(0) keeps the upper bound from dropping to -1 when pageCount is 0, which
        // would make coerceIn throw.
        state.goToTypedPage((it - 1).coerceIn(0, (state.pageCount - 1).coerceAtLeast(0)))
    }
    // Runs even when the text is not a number, so bad input just closes the popup.
    onDismiss()
}

package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.zotero.help.HintId
import com.bradania.zotero.sync.SyncRetryPlan

@Composable
private fun SyncIndicator(state: ReaderState) {
    // Local papers never show the retry label, pending badge, spinner or help tip.
    if (state.paper.isLocal) {
        Text(
            Strings.get("reader.sync.local"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    val status = state.syncStatus
    val retry: SyncRetryPlan.RetryStatus? = state.session.retry.status
    val pending = state.pendingPushCount
    // A pending, unpaused retry countdown takes precedence over the last finished status.
    val label = when {
        // Running is checked before the retry countdown, so an active sync hides any scheduled
        // retry.
        status == ReaderState.SyncStatus.Running -> Strings.get("reader.sync.running")
        retry != null && !retry.paused -> Strings.get("reader.sync.retryIn", retry.delaySeconds, retry.attempt, retry.max)
        status is ReaderState.SyncStatus.Done -> if (status.pushFailures > 0) {
            Strings.get("reader.sync.partial")
        } else {
            Strings.get("reader.sync.done")
        }

        status is ReaderState.SyncStatus.Failed -> Strings.get("reader.sync.failed")
        status == ReaderState.SyncStatus.Locked -> Strings.get("reader.sync.locked")
        else -> null
    }
    if (label != null) {
        Text(
            label,
            color = if (status is ReaderState.SyncStatus.Failed) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // The pending badge can appear even when no label does, but never during a running sync.
    if (pending > 0 && status != ReaderState.SyncStatus.Running) {
        Text(
            Strings.get("reader.sync.pending", pending),
            modifier = Modifier.padding(start = 6.dp)
                .background(MaterialTheme.colorScheme.secondaryContainer, CircleShape)
                .padding(horizontal = 6.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
    // The spinner takes the help tip's place while a sync runs.
    if (status == ReaderState.SyncStatus.Running) {
        CircularProgressIndicator(Modifier.padding(horizontal = 8.dp).size(16.dp), strokeWidth = 2.dp)
    } else {
        IconTip(Strings.get("reader.sync"), modifier = Modifier.hintAnchor(HintId.SYNC_CONFLICT)) {
            SyncIndicatorTipContent(state)
        }
    }
}

fun clampZoom(zoom: Float): Float = zoom.coerceIn(0.25f, 6f)

fun zoomBy(state: ReaderState, factor: Float) {
    // A null zoom is scaled from 1.2, so zooming by 2 gives 2.4; repeated steps stop at the clamp
    // bounds, e.g. 5 × 2 clamps to 6.
    state.zoom = clampZoom((state.zoom ?: 1.2f) * factor)
}

package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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

@Composable
private fun SyncIndicator(state: ReaderState) {
    // Local backend -> "Local" label instead of sync status.
    if (state.paper.isLocal) {
        Text(
            Strings["reader.sync.local"],
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Local papers skip all sync status, badge and icon.
        return
    }
    val status = state.syncStatus
    val retry = state.session.retry.status
    val pending = state.pendingPushCount
    // Order matters: a running sync hides any retry countdown, and a paused retry falls through to
    // the last sync result.
    val label = when {
        status == ReaderState.SyncStatus.Running -> Strings["reader.sync.running"]
        retry != null && !retry.paused -> Strings["reader.sync.retryIn", retry.delaySeconds, retry.attempt, retry.max]
        else -> when (status) {
            is ReaderState.SyncStatus.Done ->
                if (status.pushFailures > 0) Strings["reader.sync.partial"] else Strings["reader.sync.done"]
            is ReaderState.SyncStatus.Failed -> Strings["reader.sync.failed"]
            ReaderState.SyncStatus.Locked -> Strings["reader.sync.locked"]
            else -> null
        }
    }
    if (label != null) {
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = if (status is ReaderState.SyncStatus.Failed) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
    // The pending badge is hidden while a sync runs.
    if (pending > 0 && status != ReaderState.SyncStatus.Running) {
        Text(
            Strings["reader.sync.pending", pending],
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            modifier = Modifier
                .padding(start = 6.dp)
                .background(MaterialTheme.colorScheme.secondaryContainer, CircleShape)
                .padding(horizontal = 6.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    }
    // While running, the spinner takes the place of the sync icon and its hint anchor.
    if (status == ReaderState.SyncStatus.Running) {
        CircularProgressIndicator(
            modifier = Modifier.padding(horizontal = 8.dp).size(16.dp),
            strokeWidth = 2.dp,
        )
    } else {
        IconTip(
            Strings["reader.sync"],
            modifier = Modifier.hintAnchor(HintId.SYNC_CONFLICT),
        ) { syncIndicatorLambda2(state) }
    }
}

fun clampZoom(zoom: Float): Float = zoom.coerceIn(0.25f, 6f)

// An unset zoom counts as 1.2.
fun zoomBy(state: ReaderState, factor: Float) {
    // 1.2 × 1.25 gives 1.5; 5 × 2 = 10 is clamped to 6.
    state.zoom = clampZoom((state.zoom ?: 1.2f) * factor)
}

private fun readerToolbarLambda1(toolsSpill: MutableState<Boolean>): Boolean { return toolsSpill.value }

private fun readerToolbarLambda2(toolsSpill: MutableState<Boolean>, value: Boolean) {
    toolsSpill.value = value
}

private fun moreToolsLambda1(open: MutableState<Boolean>): Boolean { return open.value }

private fun moreToolsLambda2(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun moreToolsLambda4(customize: MutableState<Boolean>): Boolean { return customize.value }

private fun moreToolsLambda5(customize: MutableState<Boolean>, value: Boolean) {
    customize.value = value
}

private fun goToPagePopupLambda1(page: MutableState<TextFieldValue>): TextFieldValue { return page.value }

private fun goToPagePopupLambda2(page: MutableState<TextFieldValue>, value: TextFieldValue) {
    page.value = value
}

// Jumps to the typed 1-based page, clamped to the document, then closes the popup.
private fun goToPagePopupGo(onDismiss: () -> Unit, page: MutableState<TextFieldValue>, state: ReaderState) {
    // Non-numeric input is ignored; numbers are clamped, so with 10 pages "0" opens index 0 and
    // "99" opens index 9. Needs pageCount of at least 1, since coerceIn throws on an empty range.
    page.value.text.trim().toIntOrNull()?.let { state.goToTypedPage((it - 1).coerceIn(0, state.pageCount - 1)) }
    // Runs even when the input did not parse, so the popup always closes.
    onDismiss()
}

private fun readerToolbarLambda3(more: List<MenuAction>, toolsSpill: MutableState<Boolean>) {
    // Spill is on only when there are actions to show in the overflow menu.
    readerToolbarLambda2(toolsSpill, more.isNotEmpty())
}

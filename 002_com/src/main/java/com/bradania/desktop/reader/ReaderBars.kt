package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.sync.SyncWaitingLine

private const val NOTE_SENT_MILLIS = 2500L
private const val MARKUP_NOTICE_MILLIS = 6000L

/** Which reader-strings waiting notice a waiting state shows. */
internal fun waitingNoticeKey(waiting: PaperSession.Waiting): String {
    // The watcher flag is true only when pending is above zero, so zero pending counts as no live
    // watcher; inkOwed passes through unchanged.
    val line = SyncWaitingLine.of(waiting.kind, hasLiveWatcher = waiting.pending > 0, hasInk = waiting.inkOwed)
    // This when covers every SyncWaitingLine.Line without an else, so adding a line kind fails to
    // compile until it gets a key here.
    return when (line) {
        SyncWaitingLine.Line.IDLE -> "reader.sync.unreachable.idle"
        SyncWaitingLine.Line.OFFLINE -> "reader.sync.waiting.offline"
        SyncWaitingLine.Line.UNREACHABLE -> "reader.sync.waiting.unreachable"
    }
}

@Composable
private fun WaitingNotice(state: ReaderState, waiting: PaperSession.Waiting) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 12.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text only the width the button leaves, so long notices ellipsize
        // after two lines.
        Text(
            text = Strings.get(waitingNoticeKey(waiting)),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodySmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            modifier = Modifier.weight(1f),
        )
        // Sending asks for pay exactly when entitlements are not unlocked, read at click time.
        if (waiting.hasUnsent) {
            // Unsent changes: offer to send them now.
            TextButton(onClick = { state.session.sync(pay = !BillingStore.entitlements.isUnlocked) }) { sendNowLabel() }
        } else {
            // Nothing left to send: let the reader dismiss the notice.
            TextButton(onClick = state.session::dismissWaiting) { dismissLabel() }
        }
    }
}

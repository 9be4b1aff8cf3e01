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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.zotero.ZoteroRefusal

// Sync and reanchor status notices shown in the reader bar.
@Composable
fun SyncNotice(state: ReaderState) {
    // A waiting notice replaces the unsent one, and the early return keeps the bar to a single
    // notice.
    val waiting = state.session.waiting
    if (waiting != null) {
        WaitingNotice(state, waiting)
        return
    }
    // With nothing unsent, no row is shown.
    val unsent = state.session.unsent ?: return

    // Pending changes that still need to reach the server.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = 12.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        val count = if (unsent.paused) Strings.get("reader.sync.unsent.paused", unsent.count, 8)
                    else Strings.get("reader.sync.unsent", unsent.count)
        // Explains why the server refused the upload, if it did.
        val end   = when (unsent.refusal) {
            // With no else branch, a new ZoteroRefusal value must be given a message here before
            // this compiles.
            null -> null
            ZoteroRefusal.FORBIDDEN -> Strings.get("reader.sync.rejected.forbidden")
            ZoteroRefusal.QUOTA -> Strings.get("reader.sync.rejected.quota")
            ZoteroRefusal.AUTH -> Strings.get("reader.sync.rejected.auth")
        }
        // listOfNotNull drops a null refusal, so the text is just the count with no trailing
        // space.
        val text  = listOfNotNull(count, end).joinToString(" ")
        Text(
            text     = text,
            color    = MaterialTheme.colorScheme.onErrorContainer,
            style    = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Without the unlock the upload stays quota-limited.
        val onSync = remember(state) {
            { state.session.sync(quotaLimited = !BillingStore.entitlements.isUnlocked) }
        }
        
        // The unlock check runs inside the remembered lambda, so each click reads the current
        // entitlement, and unlocking later needs no recomposition.
        TextButton(onClick = onSync) { 
            Text(text = Strings.get("external.sync")) 
        }
    }
}

// Reports the last re-anchor walk: how many notes moved and how many stayed
// unresolved.
@Composable
fun ReanchorNotice(state: ReaderState) {
    val session = state.session
    val walk = session.lastReanchor ?: return
    // Remembered per session so the bound close reference keeps its identity across
    // recompositions.
    NoticeRow(
        text    = Strings.get("reader.status.reanchored", walk.moved, walk.unresolved),
        onClose = remember(session) { session::dismissReanchor },
    )
}

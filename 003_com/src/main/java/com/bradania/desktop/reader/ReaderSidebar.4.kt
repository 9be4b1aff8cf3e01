package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradania.desktop.i18n.Strings

// The annotations tab: a column holding a header row with a pending-sync note and a
// toggle button, a divider, and either the history list or the annotation rows.
@Composable
private fun AnnotationsTab(state: ReaderState) {
    // Starts on annotations, and the choice survives recomposition.
    val showHistory = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val pending = state.pendingPushCount
            // The note appears only when the count is positive and the session syncs; otherwise
            // the row holds just the button.
            if (pending > 0 && state.session.syncs) {
                Text(
                    Strings.get("reader.sync.pending", pending),
                    Modifier.padding(start = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The weighted box takes the spare width, keeping the button at the right end even
            // without the note.
            Box(Modifier.weight(1f))
            TextButton(onClick = { showHistory.value = !showHistory.value }) {
                // The label names the view the button switches to, not the one on screen, so it
                // reads "annotations" while history is showing.
                Text(
                    if (showHistory.value) Strings.get("reader.annotations") else Strings.get("reader.history"),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        HorizontalDivider()
        if (showHistory.value) {
            HistoryList(state)
        } else {
            AnnotationRows(state)
        }
    }
}

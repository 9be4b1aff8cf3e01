package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.annotations.StoredHighlight

@Composable
fun FreeTextDraftPanel(state: ReaderState) {
    Surface {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(Strings.get("reader.tool.text"), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The trimmed text becomes the note body. If no free-text draft is pending, confirming
            // does nothing and leaves the editor as it is.
            NoteEditor(
                initial = "",
                confirmLabel = Strings.get("reader.note.save"),
                onConfirm = {
                    val text = it.trim()
                    state.freeTextDraft?.let { draft -> if (text.isNotEmpty()) state.createFreeTextNote(draft, text) else state.clearPendingReaderMarkup() }
                },
                onCancel = state::clearPendingReaderMarkup,
                placeholder = Strings.get("reader.tool.text.placeholder"),
            )
        }
    }
}

/** Inline note editor with a confirm action, an optional second action and a cancel action. */
@Composable
private fun NoteEditor(
    initial: String,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onCancel: () -> Unit,
    placeholder: String? = null,
    second: String? = null,
    onSecond: (String) -> Unit = {},
) {
    // Keyed on initial, so a new initial value resets the field and drops any unsaved edits.
    var text by remember(initial) { mutableStateOf(initial) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The field is 8 dp shorter when a second action is shown, making room for the extra
        // button.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth().height(if (second == null) 96.dp else 88.dp),
            placeholder = { Text(placeholder ?: Strings.get("reader.note.placeholder")) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            second?.let { label ->
                TextButton(
                    onClick = { onSecond(text) },
                    enabled = text.isNotBlank(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) { Text(label) }
            }
            // Disabled while the text is blank, so onConfirm and onSecond only ever receive text
            // with a non-space character.
            TextButton(
                onClick = { onConfirm(text) },
                enabled = text.isNotBlank(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) { Text(confirmLabel) }
            // Cancel stays enabled even when the text is empty.
            OutlinedButton(onClick = onCancel, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
                Text(Strings.get("reader.note.cancel"))
            }
        }
    }
}

@Composable
fun Passage(markup: StoredHighlight) {
    // Returns before drawing anything, including the timestamp, when the selected text is null or
    // blank.
    val text = markup.selectedText?.takeIf { it.isNotBlank() } ?: return
    Surface(color = MaterialTheme.colorScheme.surfaceVariant,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp)) {
        Text(
            text,
            modifier = Modifier.padding(10.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 6,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // Emitted as a sibling after the Surface, so where it sits depends on the caller's layout.
    Text(
        formatMarkupTimestamp(markup.createdAt),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
fun ConflictChoices(state: ReaderState, id: String, kind: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The first button always resolves with keepLocal = true and the second with false; only
        // the label depends on kind. For "remoteDeleted" keeping local means restoring, and for
        // "duplicate" it means merging.
        TextButton(onClick = { state.resolveSelectableMarkupConflict(id, keepLocal = true) },
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
            // Any kind other than "remoteDeleted" or "duplicate" falls back to the plain
            // keep-local and keep-remote labels.
            Text(Strings.get(when (kind) {
                "remoteDeleted" -> "reader.conflict.restore"
                "duplicate" -> "reader.conflict.mergeKeep"
                else -> "reader.conflict.keepLocal"
            }))
        }
        TextButton(onClick = { state.resolveSelectableMarkupConflict(id, keepLocal = false) },
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
            Text(Strings.get(when (kind) {
                "remoteDeleted" -> "reader.conflict.acceptDelete"
                "duplicate" -> "reader.conflict.deleteLocal"
                else -> "reader.conflict.keepRemote"
            }))
        }
    }
}

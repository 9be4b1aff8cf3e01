package com.bradania.desktop.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bradania.zotero.ai.OwnNote

/**
 * Renders one row of the organize dialog's note list.
 */
class NoteOrganizeDialogItem8(
    private val items: List<Any?>,
    private val close: () -> Unit,
    private val onOpen: (OwnNote) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the entry at index is not an OwnNote, so the list must hold only
        // notes at the positions this row is asked to render.
        val note = items[index] as OwnNote

        // The open action is remembered per note and rebuilt when a callback changes.
        val open = remember(close, onOpen, note) {
            {
                // The dialog is closed before the note is opened, so the opened note is never
                // shown behind a still-open dialog.
                close()
                onOpen(note)
            }
        }

        NoteRow(
            note = note,
            onOpen = open,
        )
    }
}

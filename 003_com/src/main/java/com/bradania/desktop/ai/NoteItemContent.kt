/*
 * Renders one lazy-list row by casting the indexed item to OwnNote and passing NoteRow a
 * remembered close-then-open action.
 */
package com.bradania.desktop.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bradania.mendeley.ai.OwnNote

private class NoteItemContent(
    private val items: List<Any>,
    private val close: () -> Unit,
    private val onOpen: (OwnNote) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val note = items[index] as OwnNote
        // Rebuilt only when close, onOpen or the note changes.
        val action = remember(close, onOpen, note) { CloseAndOpenNote(close, onOpen, note) }
        NoteRow(note, action)
    }
}

/*
 * Callable bound to one note that invokes close before passing that note to onOpen.
 */
package com.bradania.desktop.ai

import com.bradania.mendeley.ai.OwnNote

internal class CloseAndOpenNoteSecond(
    private val close: () -> Unit,
    private val onOpen: (OwnNote) -> Unit,
    private val note: OwnNote,
) : () -> Unit {
    override fun invoke() {
        close()
        onOpen(note)
    }
}

/*
 * Cancels the wrapped NoteOrganizeRun when the owning Compose effect is disposed.
 */
package com.bradania.desktop.ai

import androidx.compose.runtime.DisposableEffectResult

private class CancelOnDispose(private val run: NoteOrganizeRun) : DisposableEffectResult {
    override fun dispose() {
        run.cancel()
    }
}

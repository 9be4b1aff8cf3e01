package com.bradania.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.bradania.desktop.export.DataArchive
import com.bradania.desktop.reader.PaperSessions

/**
 * On dispose, releases the session held by a still-pending staged import, if
 * there is one.
 */
class PendingSessionRelease(
    private val pendingState: MutableState<DataArchive.ImportStage.Staged?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A staged import that was never applied would otherwise keep its session open after the
        // screen goes away.
        pendingState.value?.session?.let(PaperSessions::release)
    }
}

package com.bradania.desktop.reading

import androidx.compose.runtime.DisposableEffectResult

/** On dispose, ends translation sharing and closes the translation session. */
private class ShareClosedDisposable(
    private val model: ReadingSurfaceModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Sharing is ended before the session is closed.
        model.translationShareClosed()
        model.translationSession.close()
    }
}

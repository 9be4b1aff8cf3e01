package com.bradania.desktop.reading

import androidx.compose.runtime.DisposableEffectResult

/** Closes the shared translation flow on teardown. */
internal class TranslationShareDisposer(
    private val model: ReadingSurfaceModel,
) : DisposableEffectResult {
    /**
     * The share is marked closed before the session closes, on every teardown.
     */
    override fun dispose() {
        model.translationShareClosed()
        model.translationSession.close()
    }
}

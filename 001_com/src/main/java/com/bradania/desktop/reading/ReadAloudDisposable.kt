/*
 * Stops read-aloud when the Compose effect that returned this result is disposed.
 */
package com.bradania.desktop.reading

import androidx.compose.runtime.DisposableEffectResult

private class ReadAloudDisposable(
    private val readAloud: ReadingReadAloud,
) : DisposableEffectResult {
    override fun dispose() {
        readAloud.stop()
    }
}

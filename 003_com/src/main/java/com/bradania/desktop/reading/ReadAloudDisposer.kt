/*
 * Ties stopping read-aloud to the cleanup of a Compose disposable effect.
 */
package com.bradania.desktop.reading

import androidx.compose.runtime.DisposableEffectResult

/** Stops read-aloud on teardown. */
internal class ReadAloudDisposer(
    private val readAloud: ReadingReadAloud,
) : DisposableEffectResult {
    override fun dispose() = readAloud.stop()
}

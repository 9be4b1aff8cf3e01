/*
 * Compose disposable effect result that closes the reader state on dispose.
 */
package com.bradania.desktop.reader

import androidx.compose.runtime.DisposableEffectResult

class ReaderStateDisposable(private val state: ReaderState) : DisposableEffectResult {
    override fun dispose() = state.close()
}

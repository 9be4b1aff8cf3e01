package com.bradania.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.bradania.desktop.library.LibraryAdd

/** Disposable that releases the [add] and clears the active Add flow if it was this one. */
class LibraryAddDisposable(private val add: LibraryAdd?) : DisposableEffectResult {
    /**
     * With a null add, a null active flow is still reset to null and close is skipped.
     */
    override fun dispose() { if (LibraryAdd.active === add) LibraryAdd.active = null; add?.close() }
}

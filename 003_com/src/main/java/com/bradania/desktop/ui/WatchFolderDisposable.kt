package com.bradania.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.bradania.desktop.watch.WatchFolder

/** Disposable that releases the [watch] and clears the active folder if it was this one. */
class WatchFolderDisposable(private val watch: WatchFolder) : DisposableEffectResult {
    override fun dispose() {
        // Identity check keeps a newer watch that replaced this one from being cleared.
        if (WatchFolder.active === watch) WatchFolder.active = null
        watch.close()
    }
}

package com.bradania.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

import com.bradania.desktop.watch.WatchFolder

// Close the watch on dispose, and release the static active pointer
// only if it still points at this watch.
private class WatchFolderDisposable(private val watch: WatchFolder?) : DisposableEffectResult {
    override fun dispose() {
        // Identity check keeps a newer watch registered elsewhere from being unregistered here.
        if (WatchFolder.active === watch) WatchFolder.active = null
        watch?.close()
    }
}

package com.bradania.desktop.watch

/** Triggers a rescan of the watch folder. */
internal class RescanAction(private val watchFolder: WatchFolder) : () -> Unit {
    /**
     * Rescans synchronously on the calling thread; the caller waits until it returns.
     */
    override fun invoke() {
        watchFolder.rescan()
    }
}

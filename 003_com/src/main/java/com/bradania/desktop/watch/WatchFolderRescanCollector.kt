package com.bradania.desktop.watch

import kotlinx.coroutines.flow.FlowCollector

/** Rescans the watch folder on every emitted value. */
internal class WatchFolderRescanCollector<T>(private val watchFolder: WatchFolder) : FlowCollector<Boolean> {
    /**
     * The value is ignored, so both true and false trigger a rescan.
     */
    override suspend fun emit(value: Boolean) {
        watchFolder.rescan()
    }
}

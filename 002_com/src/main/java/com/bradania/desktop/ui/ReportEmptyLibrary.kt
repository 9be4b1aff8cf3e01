package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.zotero.observability.Analytics
import kotlinx.coroutines.delay

/**
 * Reports that the empty library screen was shown. Nothing is reported while
 * the library is still loading; otherwise it waits 3 s first, then reports
 * whether the library was never synced or simply has no items.
 */
internal suspend fun reportEmptyLibrary(
    isLibraryLoading: Boolean,
    library: DesktopLibrary,
) {
    if (isLibraryLoading) return
    // The check runs after the wait, so a sync that completes during these 3 s turns NOT_SYNCED
    // into NO_ITEMS; cancelling the caller's coroutine here reports nothing.
    delay(3_000)
    Analytics.libraryEmptyShown(
        if (library.lastSyncedIso == null) {
            Analytics.LibraryEmptyReason.NOT_SYNCED
        } else {
            Analytics.LibraryEmptyReason.NO_ITEMS
        },
    )
}

package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.observability.Analytics
import kotlinx.coroutines.delay

/**
 * Reports the empty library state after a 3 s wait; does nothing while still loading.
 */
internal suspend fun reportEmptyLibrary(loading: Boolean, library: DesktopLibrary) {
    // Returning before the wait means a still-loading library is never reported, so a slow first
    // load is not counted as empty.
    if (loading) return
    // The 3 s wait happens before the reason is read, so the NOT_SYNCED or NO_ITEMS choice
    // reflects the sync state after the delay, not at call time.
    delay(3_000)
    Analytics.libraryEmptyShown(
        if (library.lastSyncedIso == null) Analytics.LibraryEmptyReason.NOT_SYNCED
        else Analytics.LibraryEmptyReason.NO_ITEMS
    )
}

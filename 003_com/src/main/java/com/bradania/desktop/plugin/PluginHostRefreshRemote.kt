package com.bradania.desktop.plugin

import com.bradania.desktop.ui.DesktopAppUpdate
import com.bradania.mendeley.update.AppUpdateChecker
import com.bradania.mendeley.update.AppUpdatePolicy

/**
 * Suspends on the update check, so it must be called from a coroutine; returns nothing.
 */
@Suppress("NOTHING_TO_INLINE", "detekt:UNUSED_PARAMETERS")
private suspend inline fun PluginHost.refreshRemote(force: Boolean) {
    // The shared desktop checker is used, so every host sees the same cached result.
    val checker: AppUpdateChecker = DesktopAppUpdate.checker
    // A forced refresh always checks; otherwise only a stale result is refreshed.
    // The resulting decision is not used here.
    val decision: AppUpdatePolicy.Decision =
        if (force) checker.check()
        else checker.checkIfStale()
}

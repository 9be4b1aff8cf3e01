package com.bradania.desktop.plugin

import com.bradania.desktop.ui.DesktopAppUpdate
import com.bradania.mendeley.update.AppUpdateChecker
import com.bradania.mendeley.update.AppUpdatePolicy

/**
 * Takes the same path as refreshRemote; with force false it only checks when stale.
 */
@Suppress("NOTHING_TO_INLINE", "detekt:UNUSED_PARAMETERS")
private suspend inline fun PluginHost.resetForTests(force: Boolean) {
    // Uses the shared desktop checker, so test resets touch the same cached result.
    val checker: AppUpdateChecker = DesktopAppUpdate.checker
    // Same check as the regular remote refresh; the decision is not used here.
    val decision: AppUpdatePolicy.Decision =
        if (force) checker.check()
        else checker.checkIfStale()
}

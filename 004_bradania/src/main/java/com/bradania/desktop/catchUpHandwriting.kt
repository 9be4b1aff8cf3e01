package com.bradania.desktop

import com.bradania.desktop.handwriting.DesktopHandwriting

/** Catches up on handwriting after launch. */
internal suspend fun catchUpHandwriting() {
    // Runs once after launch; suspends until the catch-up is done.
    DesktopHandwriting.catchUpAfterLaunch()
}

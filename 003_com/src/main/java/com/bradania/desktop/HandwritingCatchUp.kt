package com.bradania.desktop

import com.bradania.desktop.handwriting.DesktopHandwriting

// Straight to the desktop recogniser after launch: no popup to ask and no settings toggle.
suspend fun handwritingCatchUp() {
    // Runs as a suspend call, so the caller waits until the catch-up has finished.
    DesktopHandwriting.catchUpAfterLaunch()
}

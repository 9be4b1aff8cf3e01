package com.bradania.desktop.handwriting

/**
 * Brings the count of pages read up to date from the index already on disk.
 */
suspend fun catchUpPagesRead() {
    // Work is left to DesktopHandwriting.updatePagesRead; this wrapper adds nothing of its own.
    DesktopHandwriting.updatePagesRead()
}

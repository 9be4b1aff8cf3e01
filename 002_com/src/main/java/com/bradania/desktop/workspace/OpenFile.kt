package com.bradania.desktop.workspace

import com.bradania.desktop.handoff.StudentHandoffDesktop

import java.io.File

/**
 * Open a single PDF by path by handing it to the handoff coordinator.
 */
suspend fun openFile(file: File) {
    // Suspends until the handoff coordinator has received the file.
    StudentHandoffDesktop.receiveFile(file)
}

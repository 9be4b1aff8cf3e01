package com.bradania.desktop.ui

import com.bradania.desktop.update.SelfUpdateRunner

/**
 * Runs the self-updater, handing it [onQuit] to exit the app.
 */
internal class AppUpdateGate4Action(private val updater: SelfUpdateRunner, private val onQuit: () -> Unit) {
    /**
     * Suspends until the updater returns; exiting happens only through onQuit.
     */
    suspend operator fun invoke() = updater.run(onQuit)
}

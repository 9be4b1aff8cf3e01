/*
 * Runs the self-updater as a suspend call, passing it the quit callback.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.update.SelfUpdateRunner

internal class AppUpdateGate7Action(private val updater: SelfUpdateRunner, private val onQuit: () -> Unit) {
    suspend operator fun invoke() = updater.run(onQuit)
}

package com.bradania.desktop

import androidx.compose.ui.window.ApplicationScope
import com.bradania.desktop.workspace.Workspace

/**
 * Quit action that runs the shared [quitApp] path for the application and workspace.
 */
class QuitWorkspaceAction(
    private val application: ApplicationScope,
    private val workspace: Workspace,
) : () -> Unit {
    /**
     * Shares the same quit path as the menu action, so both behave identically.
     */
    override fun invoke() = quit(application, workspace)
}

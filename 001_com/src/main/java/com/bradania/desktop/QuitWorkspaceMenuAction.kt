package com.bradania.desktop

import androidx.compose.ui.window.ApplicationScope
import com.bradania.desktop.workspace.Workspace

/**
 * Menu quit action that runs the shared [quitApp] path for the application and workspace.
 */
class QuitWorkspaceMenuAction(
    private val application: ApplicationScope,
    private val workspace: Workspace,
) : () -> Unit {
    /**
     * Same quit path as QuitWorkspaceAction, so changes to quitting belong in quitApp.
     */
    override fun invoke() = quit(application, workspace)
}

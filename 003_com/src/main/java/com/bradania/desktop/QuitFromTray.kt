package com.bradania.desktop

import androidx.compose.ui.window.ApplicationScope

import com.bradania.desktop.workspace.Workspace

/** Quit action that goes through the shared quit path. */
fun quitFromTray(appScope: ApplicationScope, workspace: Workspace) = {
    quit(appScope, workspace)
}

package com.bradania.desktop

import androidx.compose.ui.window.ApplicationScope

import com.bradania.desktop.workspace.Workspace

/** Menu > Quit: exits through the shared quit path. */
fun quitFromMenu(appScope: ApplicationScope, workspace: Workspace) = {
    quit(appScope, workspace)
}

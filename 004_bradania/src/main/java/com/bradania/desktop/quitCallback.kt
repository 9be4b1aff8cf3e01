package com.bradania.desktop

import androidx.compose.ui.window.ApplicationScope
import com.bradania.desktop.workspace.Workspace

/** Quits the application. */
internal fun quitCallback(
    applicationScope: ApplicationScope,
    workspace: Workspace,
): () -> Unit = {
    quitApp(applicationScope, workspace)
}

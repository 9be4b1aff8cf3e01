package com.bradania.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

import com.bradania.desktop.workspace.Workspace

// Clear the workspace when it leaves composition.
private class WorkspaceDisposable(private val workspace: Workspace) : DisposableEffectResult {
    /**
     * Clearing on dispose means leaving composition drops the workspace's contents.
     */
    override fun dispose() {
        workspace.clear()
    }
}

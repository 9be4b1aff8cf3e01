package com.bradania.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.bradania.desktop.webdav.DesktopWebDav
import com.bradania.desktop.workspace.Workspace

/**
 * Disposable that clears the workspace and forgets the WebDAV client on dispose.
 */
class WorkspaceDisposable(private val workspace: Workspace) : DisposableEffectResult {
    /**
     * Clears the workspace first, then drops the WebDAV client, so no sync runs against emptied
     * state.
     */
    override fun dispose() {
        workspace.clear()
        DesktopWebDav.forget()
    }
}

/*
 * Pairs one folder with a pick callback as a no-argument action that passes that folder to the
 * callback.
 */
package com.bradania.desktop.ui

import com.bradania.mendeley.mendeley.MendeleyClient

private class PickFolderAction(
    private val onPick: (MendeleyClient.RemoteFolder) -> Unit,
    private val folder: MendeleyClient.RemoteFolder,
) : () -> Unit {
    override fun invoke() {
        onPick(folder)
    }
}

/*
 * Unregisters a shelf entry's focus requester from the shared map when the effect holding it is
 * disposed.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

import com.bradania.desktop.workspace.ShelfEntry

private class FocusRequesterDisposable(
    private val focusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val entry: ShelfEntry,
    private val requester: FocusRequester,
) : DisposableEffectResult {
    override fun dispose() {
        // Identity check: a newer requester stored under the same id stays registered.
        if (focusRequesters[entry.documentId] === requester) {
            focusRequesters.remove(entry.documentId)
        }
    }
}

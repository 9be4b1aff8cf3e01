/*
 * Works the same as SelectDocAction: invoking it writes the held document's id into the shared
 * selected-id state.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState

import com.bradania.mendeley.mendeley.MendeleyClient

private class SelectDocMenuAction(
    private val doc: MendeleyClient.RemoteDocument,
    private val selectedIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedIdState.value = doc.id
    }
}

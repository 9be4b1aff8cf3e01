/*
 * When invoked, stores the held document's id in the selected-id state, replacing whatever id was
 * there before.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState

import com.bradania.mendeley.mendeley.MendeleyClient

private class SelectDocAction(
    private val doc: MendeleyClient.RemoteDocument,
    private val selectedIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedIdState.value = doc.id
    }
}

/*
 * When invoked, writes the held document into the given mutable state, so Compose code reading
 * that state recomposes.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState

import com.bradania.mendeley.mendeley.MendeleyClient

private class PickCollectionAction(
    private val doc: MendeleyClient.RemoteDocument,
    private val collectionForState: MutableState<MendeleyClient.RemoteDocument?>,
) : () -> Unit {
    override fun invoke() {
        collectionForState.value = doc
    }
}

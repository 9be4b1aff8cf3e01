/*
 * A no-argument callback that stores its bound document in the collectionFor state, so Compose
 * readers of that state see it.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState

import com.bradania.zotero.zotero.ZoteroClient

internal class ShowCollectionAction(
    private val doc: ZoteroClient.RemoteDocument,
    private val collectionFor: MutableState<ZoteroClient.RemoteDocument>,
) : () -> Unit {

    override fun invoke() {
        collectionFor.value = doc
    }
}

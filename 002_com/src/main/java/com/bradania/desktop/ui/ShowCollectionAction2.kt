/*
 * When called, this puts the fixed document into the shared collectionFor state, so anything
 * reading that state sees this document.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState

import com.bradania.zotero.zotero.ZoteroClient

internal class ShowCollectionAction2(
    private val doc: ZoteroClient.RemoteDocument,
    private val collectionFor: MutableState<ZoteroClient.RemoteDocument>,
) : () -> Unit {

    override fun invoke() {
        collectionFor.value = doc
    }
}

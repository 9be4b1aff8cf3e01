/*
 * When called, this stores the fixed document's id in the shared selectedId state, which Compose
 * readers then observe.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState

import com.bradania.zotero.zotero.ZoteroClient

internal class SelectDocumentAction2(
    private val doc: ZoteroClient.RemoteDocument,
    private val selectedId: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        selectedId.value = doc.id
    }
}

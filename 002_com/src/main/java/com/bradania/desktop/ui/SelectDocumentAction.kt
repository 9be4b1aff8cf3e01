/*
 * A no-argument callback that writes its bound document's id into selectedId, so Compose readers
 * of that state recompose.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState

import com.bradania.zotero.zotero.ZoteroClient

internal class SelectDocumentAction(
    private val doc: ZoteroClient.RemoteDocument,
    private val selectedId: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        selectedId.value = doc.id
    }
}

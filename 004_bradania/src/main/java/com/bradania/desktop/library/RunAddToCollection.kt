/*
 * Sends an add-to-folder request, then, only while the scope key is unchanged, updates
 * memberships, refreshes the open folder's members and sets a notice.
 */
package com.bradania.desktop.library

import android.util.Log
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Adds [doc] to [folder], then updates the membership map. If the scope [key]
 * changed meanwhile, the result is dropped.
 */
internal suspend fun runAddToCollection(
    key: String,
    library: DesktopLibrary,
    folder: ZoteroClient.RemoteFolder,
    doc: ZoteroClient.RemoteDocument,
) {
    val sent = runCatching {
        library.client.addDocumentToFolder(folder.id, doc.id, library.group?.id)
    }.onFailure { error ->
        Log.w("BradaniaLibrary", "add to collection failed: ${error::class.simpleName}")
    }.isSuccess
    // Checked after the request, so a scope switch mid-call skips both the failure notice and the
    // updates.
    if (key != library.scopeKey) return
    if (!sent) {
        library.notice = Strings.get("library.collection.addFailed")
        return
    }
    // A folder with no entry yet starts from empty before the document id is added.
    library.memberships = library.memberships + (folder.id to
        (library.memberships[folder.id].orEmpty() + doc.id))
    if (library.folderId == folder.id) {
        library.folderMembers = library.membersOf(folder.id)
    }
    library.notice = Strings.get("library.collection.added", folder.name)
}

package com.bradania.desktop.library

import android.util.Log
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.zotero.ZoteroClient

/** Detaches [doc] from [folder] on the server and drops it from the
 *  local membership index. The local update is skipped when the scope
 *  changed while the request was in flight. */
internal suspend fun DesktopLibrary.removeFromCollection(
    key: String, folder: ZoteroClient.RemoteFolder, doc: ZoteroClient.RemoteDocument,
) {
    val failure = runCatching {
        client.removeDocumentFromFolder(folder.id, doc.id, group?.id)
    }.exceptionOrNull()
    failure?.let {
        Log.w("BradaniaLibrary", "remove from collection failed: ${it::class.simpleName}")
    }
    // A failure is only logged before this, so it still counts even when the scope check below
    // drops it.
    val sent = failure == null
    // A scope switch during the request makes this result stale, so neither the notice nor the
    // index is touched.
    if (key != scopeKey) return
    if (!sent) {
        notice = Strings.get("library.collection.removeFailed")
        return
    }
    // A folder with no entry yet gets an empty set, so the removal still writes a key for it.
    memberships = memberships + (folder.id to (memberships[folder.id].orEmpty() - doc.id))
    // The visible member list is rebuilt only when the user is viewing this folder.
    if (folderId == folder.id) folderMembers = membersOf(folder.id)
    notice = Strings.get("library.collection.removed", folder.name)
}

package com.bradania.desktop.library

import android.util.Log
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * REMOVES [doc] from [folder]. A failure logs a one-line warning, shows a
 * notice and changes nothing locally.
 *
 * The local folder membership drops the doc ONLY after the call went
 * through, and only when [folder] is the open folder.
 */
internal suspend fun DesktopLibrary.removeFromCollection(
    key: String,
    folder: MendeleyClient.RemoteFolder,
    doc: MendeleyClient.RemoteDocument,
) {
    val sent = runCatching { client.removeDocumentFromFolder(folder.id, doc.id) }
        .onFailure { Log.w("BradaniaLibrary", "remove from collection failed: ${it::class.simpleName}") }
        .isSuccess
    // A stale scope drops the result entirely. There is no notice and no local change, even after
    // a failure.
    if (key != scopeKey) return // scope changed while the call was in flight
    if (!sent) {
        notice = Strings.get("library.collection.removeFailed")
        return
    }
    // A null membership set means it isn't loaded, so it stays null. Another folder's removal
    // leaves the open folder's members untouched.
    if (folderId == folder.id) folderMembers = folderMembers?.minus(doc.id)
    notice = Strings.get("library.collection.removed", folder.name)
}

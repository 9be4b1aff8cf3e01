package com.bradania.desktop.library

import android.util.Log
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.mendeley.MendeleyClient

internal suspend fun DesktopLibrary.addToCollection(
    key: String,
    folder: MendeleyClient.RemoteFolder,
    doc: MendeleyClient.RemoteDocument,
) {
    // Any failure from the request is caught here so the notice below can report it instead of the
    // exception escaping the caller.
    val result = runCatching { client.addDocumentToFolder(folder.id, doc.id) }
    result.exceptionOrNull()?.let { Log.w("BradaniaLibrary", "add to collection failed: ${it::class.simpleName}") }
    val sent = result.isSuccess
    // Screen changed while the request was in flight: the message (and any
    // optimistic ids) would describe a library that is no longer on screen.
    if (key != scopeKey) return
    if (sent) {
        // Mirror the membership into the loaded set immediately.
        if (folderId == folder.id) folderMembers = folderMembers?.plus(doc.id)
        notice = Strings.get("library.collection.added", folder.name)
    } else {
        notice = Strings.get("library.collection.addFailed")
    }
}

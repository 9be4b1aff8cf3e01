package com.bradania.desktop.library

import android.util.Log
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * Marks [doc] read or unread and persists the change on SUCCESS. Failure
 * reverts the local flag by applying the inverse value.
 */
internal suspend fun DesktopLibrary.setRead(key: String, doc: MendeleyClient.RemoteDocument, value: Boolean) {
    val sent = runCatching { client.setRead(doc.id, value) }
        .onFailure { Log.w("BradaniaLibrary", "read flag not sent: ${it::class.simpleName}") }
        .isSuccess
    // When the scope changed, a failed call is not reverted here.
    if (key != scopeKey) return // scope changed while the call was in flight
    if (!sent) {
        // The local flag is expected to already hold value, so applying !value restores the prior
        // state.
        applyRead(doc.id, !value)
        notice = Strings.get("library.read.failed")
        return
    }
    notice = Strings.get(if (value) "library.read.marked" else "library.unread.marked")
    // Only the matching document is rewritten. It is persisted only after the server accepted the
    // change.
    saveDocuments { docs -> docs.map { if (it.id == doc.id) it.copy(read = value) else it } }
}

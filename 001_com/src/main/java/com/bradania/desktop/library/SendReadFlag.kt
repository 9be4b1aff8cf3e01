package com.bradania.desktop.library

import android.util.Log
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * Sends the read flag to Mendeley. On failure the local flag is reverted, on success the
 * new flag is saved; results for a scope that is no longer current are dropped.
 */
internal suspend fun sendReadFlag(
    key: String, library: DesktopLibrary,
    doc: MendeleyClient.RemoteDocument, value: Boolean,
) {
    val sent = runCatching { library.client.setRead(doc.id, value) }
        .onFailure { Log.w("BradaniaLibrary", "read flag not sent: ${it::class.simpleName}") }
        .isSuccess
    // A result for a scope the user has left is dropped, so neither a revert nor a save lands in
    // another library.
    if (key != library.scopeKey) return
    if (!sent) {
        // Undo the local flag that was set before sending, so the list shows the server's state
        // again.
        library.applyRead(doc.id, !value)
        library.notice = Strings.get("library.read.failed")
        return
    }
    library.notice = Strings.get(if (value) "library.read.marked" else "library.unread.marked")
    // Persist only after the server accepted the flag, changing only the matching document.
    library.saveDocuments { current ->
        current.map { if (it.id == doc.id) it.copy(read = value) else it }
    }
}

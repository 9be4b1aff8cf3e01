/*
 * Saves the user's confirmed edits to a newly created document, then finishes the add: clears its
 * pending entry, adopts it into the library, returns to idle, moves on to the next add and opens
 * it. If saving the edits fails, the confirming state stays, without the spinner and with the
 * classified failure.
 */
package com.bradania.desktop.library

import android.util.Log
import com.bradania.zotero.zotero.ZoteroClient
import java.util.concurrent.CancellationException

internal suspend fun LibraryAdd.registerCreated(
    edits: LibraryAdd.Edits,
    created: ZoteroClient.RemoteDocument,
    confirming: LibraryAdd.State.Confirming,
) {
    val saved = try {
        if (!edits.changes(created)) created
        else {
            // An empty author edit keeps the created document's own authors.
            val names = edits.authors.ifEmpty { created.authorNames }
            backend.update(created.id, edits.title, names, edits.year)
            created.copy(
                title = edits.title, authorNames = names, year = edits.year,
                creatorLine = names.joinToString("; "),
            )
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        Log.w("BradaniaAdd", "details not saved: ${e::class.simpleName}")
        setState(confirming.copy(showSpinner = false, failure = LibraryAdd.classify(e)))
        return
    }
    pending.clear(created.id)
    library.adoptCreated(listOf(saved))
    setState(LibraryAdd.State.Idle)
    next()
    open(saved)
}

/*
 * Removes what the desktop app stored on this machine for one account: its per-account
 * preferences, notes folder, reading cache, text index files and similar-passage data.
 */
package com.bradania.desktop.session

import android.content.Context
import com.bradania.desktop.export.NotesFolder
import com.bradania.desktop.similar.PassageStore
import com.bradania.desktop.similar.SimilarPassages
import com.bradania.mendeley.mendeley.AccountStore
import java.io.File

internal object DesktopAccountData {
    internal const val LIBRARY_PREFS = "desktop_library"
    internal const val LOCAL_PAPERS_PREFS = "desktop_local_papers"
    internal const val WORKSPACE_PREFS = "desktop_workspace"

    private val PER_ACCOUNT_PREFS = listOf(
        LIBRARY_PREFS,
        LOCAL_PAPERS_PREFS,
        WORKSPACE_PREFS,
        "webdav",
        "refused_writes",
    )

    fun delete(context: Context, accountId: String) {
        PER_ACCOUNT_PREFS.forEach { namespace ->
            val name = AccountStore.prefsName(namespace, accountId)
            // Contents are cleared and committed synchronously first, so the preferences end up
            // empty even if deleting the file fails.
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
            context.deleteSharedPreferences(name)
        }
        NotesFolder.forget(accountId)
        // This cache folder is not per account, so it is wiped for every account.
        File(context.cacheDir, "reading").deleteRecursively()
        val index = context.getDatabasePath("desktop-text-index.$accountId.db")
        // A SQLite database in WAL mode keeps -wal and -shm files beside it, so all three are
        // removed.
        listOf("", "-wal", "-shm").forEach { suffix -> File(index.path + suffix).delete() }

        SimilarPassages.forget(accountId)
        PassageStore(PassageStore.fileFor(context, accountId)).clear()
    }
}

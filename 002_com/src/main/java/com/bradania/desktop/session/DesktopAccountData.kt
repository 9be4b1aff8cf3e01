/*
 * Removes one account's local data. It clears and deletes the per-account preference files, has
 * the notes folder and the similar-passage code forget the account, and deletes the reading cache,
 * the text-index files and the passage data. Everything happens inside delete, one step after
 * another, and all file steps use the same account id.
 */
package com.bradania.desktop.session

import android.content.Context
import com.bradania.desktop.export.NotesFolder
import com.bradania.desktop.similar.PassageStore
import com.bradania.desktop.similar.SimilarPassages
import com.bradania.zotero.zotero.AccountStore
import java.io.File

/**
 * Deletes what an account holds on the desktop: its per-account preferences,
 * the reading cache, the notes folder, the text index and the similar-passage
 * data.
 */
object DesktopAccountData {

    /**
     * A base name rather than a file name; AccountStore.prefsName combines it with an account id.
     */
    const val LIBRARY_PREFS = "desktop_library"

    const val LOCAL_PAPERS_PREFS = "desktop_local_papers"

    const val WORKSPACE_PREFS = "desktop_workspace"

    /** Base names of the preference files kept per account. */
    private val PER_ACCOUNT_PREFS = listOf(
        LIBRARY_PREFS,
        LOCAL_PAPERS_PREFS,
        WORKSPACE_PREFS,
        "webdav",
    )

    /** Everything held on the desktop for [accountId]. */
    fun delete(context: Context, accountId: String) {
        // There are four preference files per account: the three constants plus "webdav".
        for (prefix in PER_ACCOUNT_PREFS) {
            // Each base name is made per account, so other accounts' files stay untouched.
            val name = AccountStore.prefsName(prefix, accountId)
            // The contents are cleared and committed before the file is deleted, so nothing stays
            // readable even if the delete fails.
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
            context.deleteSharedPreferences(name)
        }
        NotesFolder.forget(accountId)
        // The reading cache is shared by all accounts and goes as a whole.
        File(context.cacheDir, "reading").deleteRecursively()
        // The index file name embeds the account id, so only this account's index and its sidecars
        // are removed.
        context.getDatabasePath("desktop-text-index.$accountId.db").let { file ->
            // The text index with its WAL and shared-memory sidecars; deleting
            // one that is not there is harmless.
            for (suffix in listOf("", "-wal", "-shm")) File(file.path + suffix).delete()
        }
        SimilarPassages.forget(accountId)
        // This empties the account's passage file, and the previous line drops whatever
        // [SimilarPassages] holds for it.
        PassageStore(PassageStore.fileFor(context, accountId)).clear()
    }
}

package com.bradania.mendeley.family.check

import android.content.Context

import com.bradania.family.PaperRef
import com.bradania.mendeley.export.NotesLink
import com.bradania.mendeley.family.latex.MendeleyCatalogueSource
import com.bradania.mendeley.library.LibraryCatalogStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyAnnotationMirror
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.sync.SyncCatalog

import java.io.File

/**
 * Pairs the account's cached Mendeley documents with its local PDFs into a
 * [CheckTextLibraryIndex], read from storage only.
 */
object CheckTextLibrary {

    /**
     * The text mapping derived from the saved catalogue snapshots; null when
     * there is no account or no snapshot could be loaded.
     */
    suspend fun mendeley(
        context: Context,
        accountId: String?,
        edition: String,
    ): CheckTextLibraryIndex? {
        if (accountId == null) return null
        val store = LibraryCatalogStore(context, accountId)
        // A scope whose snapshot fails to load is dropped, so one bad snapshot never hides the
        // others.
        val snapshots = store.savedScopes().mapNotNull { runCatching { store.load(it) }.getOrNull() }
        if (snapshots.isEmpty()) return null
        val pdfDir = AccountStore.filesDir(context, accountId)
        // Document id to cached file id, built once from the sync catalogue and shared by every
        // scope.
        val byDocId =
            MendeleyCatalogueSource.pdfsByDocument(
                SyncCatalog(context, accountId).entries(),
                alive = { File(pdfDir, "$it.pdf") },
            )
        val papers = ArrayList<CheckTextPaper>()
        for (snapshot in snapshots) {
            papers +=
                papers(
                    snapshot.scopeKey.ifEmpty { null },
                    snapshot.documents,
                    byDocId,
                    edition,
                    pdfOf = { File(pdfDir, "$it.pdf") },
                )
        }
        // Papers from all scopes are kept in order; duplicates are settled by the index.
        return CheckTextLibraryIndex(edition, papers)
    }

    /** DTOs + cache map + pdf resolver -> paper set. */
    fun papers(
        groupId: String?,
        documents: List<MendeleyClient.RemoteDocument>,
        files: Map<String, String>,
        edition: String,
        pdfOf: (fileId: String) -> File?,
    ): List<CheckTextPaper> {
        val library = MendeleyAnnotationMirror.libraryKey(groupId)
        return documents.mapNotNull { doc ->
            val ref = PaperRef.of(edition, library, doc.id) ?: return@mapNotNull null
            // An empty cached file id counts as no file.
            val fileId = files[doc.id]?.takeIf { it.isNotEmpty() }
            CheckTextPaper(
                ref = ref,
                doi = doc.doi?.takeIf { it.isNotBlank() },
                title = doc.title.takeIf { it.isNotBlank() },
                link = NotesLink.url(doc.id, fileId, groupId, 0, null),
                // A document without a cached file but not marked as having no
                // attachment falls back to its own id.
                fileId = fileId ?: doc.id.takeIf { doc.fileAttached != false },
                pdf = fileId?.let(pdfOf)?.takeIf(File::isFile),
            )
        }
    }
}

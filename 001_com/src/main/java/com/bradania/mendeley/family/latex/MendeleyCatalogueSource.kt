/*
 * Builds LaTeXCatalogue.Input for the active account from stored snapshots only. It makes one
 * library per stored scope, one collection per folder with its member ids, and one entry per
 * document. Each entry's full record is made only when its lambda is invoked. The sync catalogue
 * supplies each document's PDF file id. At the end the highlight cache is pruned to the PDFs still
 * listed. record reaches recordOf for a single row and maps the personal scope to a null group.
 */
package com.bradania.mendeley.family.latex

import android.content.Context
import com.bradania.family.Catalogue
import com.bradania.family.Paper
import com.bradania.mendeley.library.LibraryCatalogStore
import com.bradania.mendeley.library.ReadingStateStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyAnnotationMirror
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.sync.SyncCatalog
import java.io.File
import java.time.Instant
import org.json.JSONObject

/**
 * The LaTeX catalogue's input for the active Mendeley account, read from storage only: the
 * personal library and each group, their folders as collections, and one entry per document,
 * catalogued through [recordOf] with its own reader highlights.
 */
class MendeleyCatalogueSource(
    private val context: Context,
    private val accountId: () -> String?,
    private val personalName: () -> String,
    private val groupNames: () -> Map<String, String>?,
    private val recordOf: (MendeleyClient.RemoteDocument, String?, String) -> Record?,
    labelsOf: suspend (File) -> ((Int) -> String?)?,
) {
    /** A paper's bibliographic side, as the catalogue needs it. */
    class Record(
        val title: String,
        val authors: List<String>,
        val year: Int?,
        val key: String,
        val keySource: Paper.KeySource,
        val bibtex: (String) -> String,
        val doi: String?,
        val arxiv: String?,
    ) {
        /**
         * Builds a Made from this record's bibliographic fields, adding the given highlights and
         * link.
         */
        fun made(highlights: List<Paper.Highlight> = emptyList(), link: String? = null): LaTeXCatalogue.Made =
            LaTeXCatalogue.Made(title, authors, year, key, keySource, bibtex, highlights, link = link, doi = doi, arxiv = arxiv)
    }

    /**
     * Built from labelsOf and pruned at the end of every input call.
     */
    internal val highlights = LaTeXHighlights(labelsOf)

    /** The record of one library row; an empty [groupId] is the personal library. */
    fun record(doc: MendeleyClient.RemoteDocument, groupId: String, fileId: String): Record? =
        recordOf(doc, groupId.ifEmpty { null }, fileId)

    /** The libraries, collections and entries of the active account; empty without one. */
    suspend fun input(): LaTeXCatalogue.Input {
        // Without an active account the input has no libraries, collections or entries.
        val account = accountId() ?: return LaTeXCatalogue.Input(emptyList(), emptyList(), emptyList())
        val store = LibraryCatalogStore(context, account)
        // With null group names only the personal scope is tried, and any scope whose load throws
        // is skipped instead of failing the whole input.
        val names = groupNames().orEmpty()
        // The personal library is stored under the empty scope, each group under its id.
        val snapshots = (listOf("") + names.keys).mapNotNull { runCatching { store.load(it) }.getOrNull() }
        // PDFs live in the account's files directory as <fileId>.pdf.
        val pdfDir = AccountStore.filesDir(context, account)
        // alive maps a file id to its path, so pdfsByDocument can prefer a file already on the
        // device.
        val files = pdfsByDocument(SyncCatalog(context, account).entries(), alive = { File(pdfDir, "$it.pdf") })
        val libraries = ArrayList<Catalogue.Library>()
        val collections = ArrayList<Catalogue.Collection>()
        val entries = ArrayList<LaTeXCatalogue.Entry>()
        for (snapshot in snapshots) {
            val groupId = snapshot.scopeKey
            val library = MendeleyAnnotationMirror.libraryKey(groupId)
            // The personal scope takes personalName; a group with no known name falls back to its
            // id.
            libraries += Catalogue.Library(library, if (groupId.isEmpty()) personalName() else names[groupId] ?: groupId)
            for (folder in snapshot.folders) {
                // Member ids are copied into a list; a folder with no membership row gets an empty
                // list.
                collections += Catalogue.Collection(
                    folder.id, library, folder.name, folder.parentId,
                    snapshot.memberships[folder.id].orEmpty().toList(),
                )
            }
            for (doc in snapshot.documents) {
                // Null when the sync catalogue lists no non-web file for the document.
                val fileId = files[doc.id]
                // The created time is null when it is missing or cannot be parsed. The last-opened
                // time comes from ReadingStateStore in epoch milliseconds. The PDF is passed on
                // only when it exists as a regular file.
                entries += LaTeXCatalogue.Entry(
                    doc.id,
                    library,
                    doc.created?.let { runCatching { Instant.parse(it) }.getOrNull() },
                    ReadingStateStore.lastOpenedAt(doc.id)?.let(Instant::ofEpochMilli),
                    { inputMade(doc, groupId, fileId, fileId?.let { File(pdfDir, "$it.pdf") }?.takeIf(File::isFile)) },
                )
            }
        }
        // Highlights of files no longer in the library are forgotten.
        highlights.keepOnly(files.values.mapTo(HashSet()) { File(pdfDir, "$it.pdf").path })
        return LaTeXCatalogue.Input(libraries, collections, entries)
    }

    /**
     * In pdfsByDocument, a document with files f1 (not on the device) and f2 (present) maps to f2;
     * when neither is present it maps to f1, the first listed.
     */
    companion object {
        /**
         * Document id to the file id of its PDF, from the sync catalogue; web snapshots are left
         * out, and of several files the one present on the device ([alive]) is preferred.
         */
        fun pdfsByDocument(entries: List<SyncCatalog.Entry>, alive: (String) -> File): Map<String, String> =
            entries.filter { !it.webSnapshot }
                .groupBy { it.documentId }
                .mapValues { (_, files) -> (files.firstOrNull { alive(it.fileId).isFile } ?: files.first()).fileId }

        /** Whether the cached bibliography [kept] is older than the library row [doc]. */
        fun isStale(kept: JSONObject, doc: MendeleyClient.RemoteDocument): Boolean {
            // A row with no lastModified is never stale.
            val row = doc.lastModified ?: return false
            // optString gives an empty string for a missing field, so a cached bibliography
            // without last_modified is always stale.
            val cached = kept.optString("last_modified").ifEmpty { return true }
            val a = runCatching { Instant.parse(cached) }.getOrNull()
            val b = runCatching { Instant.parse(row) }.getOrNull()
            // When both values parse as instants they are compared in time; otherwise the raw
            // strings are compared lexicographically.
            return if (a != null && b != null) a.isBefore(b) else cached < row
        }
    }
}

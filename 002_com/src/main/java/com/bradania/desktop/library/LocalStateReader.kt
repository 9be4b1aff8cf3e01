package com.bradania.desktop.library

import android.content.Context
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.sync.SyncCatalog
import java.io.File

/**
 * Which documents are downloaded and how far they've been read. Two data
 * sources, combined:
 *
 * - [SyncCatalog] maps each document id to its PDF file id; a document counts
 *   as downloaded when `{fileId}.pdf` is present in [pdfDir].
 * - Reading state is read from the profile's `reading_state`
 *   SharedPreferences, keyed by document id, and interpreted through
 *   [ReadingStateStore].
 *
 * Stateful: the derived reading state of each document is cached and only
 * recomputed when its preference row changes. The file listing is not cached,
 * so newly downloaded files show up on the next read.
 */
class LocalStateReader(
    private val context: Context,
    private val profileId: String,
    private val pdfDir: File,
) {
    private val lock = Any()

    // documentId -> the preference row it was derived from, plus what
    // ReadingStateStore made of it. Reused while the row stays the same.
    private val readings = HashMap<String, Reading>()

    /**
     * The cached fields are valid only for the exact row string stored alongside them.
     */
    private class Reading(
        val row: String,
        val progress: Float?,
        val hasProgress: Boolean,
        val lastOpenedAt: Long?,
    )

    /**
     * Holds the lock for the whole pass, so the cache and the pruning below are never interleaved
     * between callers. Only ids for which isListed returns true appear in the result.
     */
    fun read(isListed: (String) -> Boolean): Map<String, RowState> = synchronized(lock) {
        val (downloaded, webPages) = downloadedDocumentIds()

        // Bind before ReadingStateStore is asked about any document.
        ReadingStateStore.bind(context, profileId)

        // One read of the preferences for all documents.
        val rows: Map<String, Any?> =
            context.getSharedPreferences(
                AccountStore.prefsName(READING_STATE_PREFS, profileId),
                Context.MODE_PRIVATE,
            ).all
        // Drop cached readings for documents that no longer have a row.
        readings.keys.retainAll(rows.keys)

        HashMap<String, RowState>().apply {
            for ((id, row) in rows) {
                // Rows that are not strings cannot be compared against the cache or interpreted,
                // so they are skipped.
                if (row !is String) continue
                if (!isListed(id)) continue

                // Derived only on a miss or when the row has changed.
                val r = readings[id]?.takeIf { it.row == row }
                    ?: Reading(
                        row = row,
                        progress = ReadingStateStore.progressFraction(id),
                        hasProgress = ReadingStateStore.hasProgress(id),
                        lastOpenedAt = ReadingStateStore.lastOpenedAt(id),
                    ).also { readings[id] = it }

                val state = RowState(
                    downloaded = id in downloaded,
                    progress = r.progress,
                    hasProgress = r.hasProgress,
                    lastOpenedAt = r.lastOpenedAt,
                    webPage = id in webPages,
                )
                // A row whose derived state equals all defaults adds nothing, so it is left out
                // instead of stored as an empty entry.
                if (state != RowState.NONE) put(id, state)
            }

            // Downloaded documents that have never been opened have no
            // reading_state row, but they are still downloaded.
            for (id in downloaded) {
                // Skips ids already given a state from their reading_state row, so the fuller
                // state is never overwritten by a downloaded-only one.
                if (id !in this && isListed(id)) put(id, RowState(downloaded = true, webPage = id in webPages))
            }
        }
    }

    /**
     * The ids of the documents whose PDF is present in [pdfDir], and the
     * subset of those that are web snapshots.
     */
    private fun downloadedDocumentIds(): Pair<Set<String>, Set<String>> {
        val mapping = SyncCatalog(context, profileId).entries()
        // With no catalog entries nothing can count as downloaded, so the directory is not listed
        // at all.
        if (mapping.isEmpty()) return emptySet<String>() to emptySet()
        // One listing instead of an exists() call per document; exists() is
        // only the fallback for names the listing doesn't contain.
        val onDisk = pdfDir.list()?.toHashSet().orEmpty()
        val files = mapping.filter { entry ->
            "${entry.fileId}.pdf" in onDisk || File(pdfDir, "${entry.fileId}.pdf").exists()
        }
        return files.mapTo(HashSet()) { it.documentId } to
            files.filter { it.webSnapshot }.mapTo(HashSet()) { it.documentId }
    }

    private companion object {
        const val READING_STATE_PREFS = "reading_state"
    }
}

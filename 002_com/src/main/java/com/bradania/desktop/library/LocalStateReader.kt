/*
 * Builds the per-profile RowState map that the library list overlays on its documents. read first
 * collects the ids of downloaded documents from the sync catalog and the PDF directory. It then
 * binds the shared ReadingStateStore to this profile and walks the raw reading-state preferences.
 * Each row gets a new Reading from the store only when its stored string differs from the cached
 * one. The result merges both sources and keeps only listed documents.
 */
package com.bradania.desktop.library

import android.content.Context
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.sync.SyncCatalog
import java.io.File

/**
 * Reads this profile's reading state - progress and when each paper was opened last - together
 * with which of its documents are downloaded.
 */
class LocalStateReader(
    private val context: Context,
    private val profileId: String,
    private val pdfDir: File,
) {
    /**
     * Guards both the readings cache and the bind-then-read sequence, so concurrent callers can't
     * rebind the store mid-read.
     */
    private val lock = Any()

    // Parsed readings keyed by document id; an entry is reused only while its raw row is unchanged.
    private val readings = HashMap<String, Reading>()

    /** what readings exist for the papers this profile can show, keyed by document id */
    fun read(isListed: (String) -> Boolean): Map<String, RowState> = synchronized(lock) {
        // This reads only the sync catalog and the PDF directory, so it does not need the store
        // binding that follows.
        val onDisk = downloadedDocumentIds()
        // Bind the reading store to this profile before reading its prefs.
        ReadingStateStore.bind(context, profileId)
        // Read as a raw map so each row's string can be compared against the cache instead of
        // reparsing every entry.
        val json = context.getSharedPreferences(
            AccountStore.prefsName("reading_state", profileId), Context.MODE_PRIVATE,
        ).all
        // Drop cached readings whose rows are gone.
        readings.keys.retainAll(json.keys)
        val bundled = HashMap<String, RowState>()
        json.forEach { (documentId, value) ->
            val raw = value as? String ?: return@forEach
            // The listing filter runs after the cache cleanup above. An unlisted paper's cached
            // reading therefore survives and is reused if the paper is listed again with the same
            // row.
            if (!isListed(documentId)) return@forEach
            // Reuses the parsed reading only when the stored string is identical; any change to
            // the row reparses it through the store.
            val reading = readings[documentId]?.takeIf { it.row == raw }
                ?: Reading(
                    raw,
                    progress = ReadingStateStore.progressFraction(documentId),
                    hasProgress = ReadingStateStore.hasProgress(documentId),
                    lastOpenedAt = ReadingStateStore.lastOpenedAt(documentId),
                    markedRead = ReadingStateStore.isRead(documentId),
                ).also { readings[documentId] = it }
            // downloaded comes from onDisk on every call, not from the cache. Deleting a PDF
            // therefore changes the flag on the next read even when the reading row is unchanged.
            val state = RowState(
                downloaded = documentId in onDisk,
                progress = reading.progress,
                hasProgress = reading.hasProgress,
                lastOpenedAt = reading.lastOpenedAt,
                markedRead = reading.markedRead,
            )
            // Rows equal to NONE are left out so the map holds only papers with something to show.
            if (state != RowState.NONE) bundled[documentId] = state
        }
        // Downloaded papers without a reading still get a row.
        onDisk.forEach { if (it !in bundled && isListed(it)) bundled[it] = RowState(downloaded = true) }
        // The keys are document ids. A listed paper that is neither downloaded nor has a stored
        // reading row gets no entry at all.
        bundled
    }

    /**
     * The cached parse of one preference row. row is the raw string it came from and decides
     * whether the parse is reused.
     */
    private class Reading(
        val row: String,
        val progress: Float?,
        val hasProgress: Boolean,
        val lastOpenedAt: Long?,
        val markedRead: Boolean,
    )

    /**
     * Only catalog entries are checked, so a stray PDF in the directory never counts. For example,
     * an entry with fileId f1 counts when f1.pdf is in the listing or exists on disk.
     */
    private fun downloadedDocumentIds(): Set<String> {
        // A file without a catalog entry has no document behind it.
        val entries = SyncCatalog(context, profileId).entries()
        /**
         * With no catalog entries the directory isn't listed at all.
         */
        if (entries.isEmpty()) return emptySet()
        // One directory listing first; a name missing from it is still checked on disk.
        val names = pdfDir.list()?.toHashSet() ?: emptySet()
        /**
         * A file counts as downloaded only under the name "<fileId>.pdf"; a null listing, for a
         * missing or unreadable directory, falls back to per-file exists checks.
         */
        return entries.filter { "${it.fileId}.pdf" in names || File(pdfDir, "${it.fileId}.pdf").exists() }
            .mapTo(HashSet()) { it.documentId }
    }

    private companion object {
        const val READING_STATE_PREFS = "reading_state"
    }
}

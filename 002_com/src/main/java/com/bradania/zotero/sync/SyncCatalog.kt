package com.bradania.zotero.sync

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.bradania.zotero.filesync.FileSource
import com.bradania.zotero.zotero.AccountStore
import org.json.JSONObject

/**
 * The local catalog of the library items (by `fileID`) the app has processed.
 *
 * Just a map — `fileID → {documentID, filehash, title, group, source, mtime, linked file}` — stored
 * as one JSON string per key in a per-account preferences file (see [AccountStore.prefsName]).
 *
 * An in-memory index from (documentId, groupId) to fileIds backs [fileIdsOfPaper], so that lookup
 * doesn't decode the whole catalog.
 */
class SyncCatalog(context: Context, userId: String = AccountStore.activeIdOrAnonymous) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(AccountStore.prefsName("sync_catalog", userId), Context.MODE_PRIVATE)

    /**
     * One catalog row — the record of one document
     * (`fileID → {documentID, filehash, title, group}`) plus its source, modification time and,
     * for a linked PDF, the local path, size and modification time of its file.
     */
    data class Entry(
        val fileId: String,
        val documentId: String,
        val filehash: String,
        val title: String? = null,
        val groupId: String? = null,
        val source: FileSource? = null,
        val mtime: Long? = null,
        val linkedPath: String? = null,
        val linkedSize: Long? = null,
        val linkedMtime: Long? = null,
    ) {
        // A standalone PDF is filed as its own document, so the two ids are equal.
        val isStandalonePdf: Boolean get() = documentId == fileId
    }

    fun record(
        fileId: String, documentId: String, filehash: String,
        title: String? = null, groupId: String? = null,
    ) = record(Entry(fileId, documentId, filehash, title, groupId))

    fun record(entry: Entry) {
        prefs.edit { putString(entry.fileId, JSONObject()
            .put("documentId", entry.documentId)
            .put("filehash", entry.filehash)
            .putOpt("title", entry.title)
            .putOpt("groupId", entry.groupId)
            .putOpt("source", entry.source?.wire)
            .putOpt("mtime", entry.mtime)
            .putOpt("linkedPath", entry.linkedPath)
            .putOpt("linkedSize", entry.linkedSize)
            .putOpt("linkedMtime", entry.linkedMtime)
            .toString()) }
        // Keeps an already built index in step with the write; the prefs file stays authoritative.
        indexed(entry.fileId, Paper.of(entry.documentId, entry.groupId))
    }

    fun remove(fileId: String) {
        prefs.edit { remove(fileId) }
        indexed(fileId, null)
    }
    /**
     * A read failure (for example a non-string value under this key) yields null rather than an
     * exception.
     */
    fun entry(fileId: String): Entry? = prefs.runCatching { getString(fileId, null) }
        .getOrNull()?.let { decode(fileId, it) }

    /**
     * The fileIDs of the catalog entries filed for the paper [documentId]/[groupId], sorted for a
     * stable order. Candidates come from [PapersIndex] and are confirmed against the stored entry.
     */
    fun fileIdsOfPaper(documentId: String, groupId: String?): List<String> {
        val paper = Paper.of(documentId, groupId)
        // Read under the lock: put/remove mutate these sets in place.
        val candidates = synchronized(lock) { index().fileIds[paper]?.toList() }.orEmpty()
        // Index candidates are rechecked against the stored row, so a stale index entry never
        // yields a fileId whose entry now belongs to another paper or no longer decodes.
        return candidates.filter { entry(it)?.let { e -> Paper.of(e.documentId, e.groupId) } == paper }.sorted()
    }

    fun entries(): List<Entry> = prefs.all.mapNotNull { (id, raw) ->
        (raw as? String)?.let { decode(id, it) }
    }

    // --- The paper index -----------------------------------------------------------
    //
    // Maps (documentId, groupId) → fileIds in memory, built lazily from this prefs
    // file (first access per prefs instance) and kept current by record/remove. The
    // prefs file stays the source of truth. A null groupId is grouped as "".
    private fun index(): PapersIndex {
        // The index lives in the companion, so it is shared by all instances; it is reused only
        // when it was built from this same prefs object, and any other instance (for example
        // another account) rebuilds it.
        index?.takeIf { it.prefs === prefs }?.let { return it }
        return PapersIndex(prefs).also { fresh ->
            entries().forEach { fresh.put(it.fileId, Paper.of(it.documentId, it.groupId)) }
            index = fresh
        }
    }

    /**
     * Runs under the lock because fileIdsOfPaper copies these sets while put mutates them in
     * place.
     */
    private fun indexed(fileId: String, paper: Paper?) = synchronized(lock) {
        // Only update an index already built for this prefs instance; otherwise it is
        // rebuilt lazily on the next read.
        index?.takeIf { it.prefs === prefs }?.put(fileId, paper)
    }

    private data class Paper(val documentId: String, val groupId: String) {
        companion object {
            /**
             * A null and an empty groupId map to the same Paper, because decode turns a stored
             * empty string back into null.
             */
            fun of(documentId: String, groupId: String?) = Paper(documentId, groupId.orEmpty())
        }
    }

    private class PapersIndex(val prefs: SharedPreferences) {
        val fileIds = HashMap<Paper, MutableSet<String>>()
        private val paperOf = HashMap<String, Paper>()

        fun put(fileId: String, paper: Paper?) {
            // Drops the fileId from its previous paper first, so re-recording an entry under a new
            // document or group moves it rather than listing it under both.
            paperOf.remove(fileId)?.let { fileIds[it]?.remove(fileId) }
            if (paper == null) return
            paperOf[fileId] = paper
            fileIds.getOrPut(paper) { mutableSetOf() }.add(fileId)
        }
    }

    /**
     * A row that is not valid JSON or lacks documentId decodes to null, so entry() and entries()
     * skip it instead of throwing.
     */
    private fun decode(fileId: String, raw: String) = runCatching {
        val o = JSONObject(raw)
        Entry(
            fileId = fileId,
            documentId = o.getString("documentId"),
            filehash = o.optString("filehash"),
            title = o.optString("title").ifEmpty { null },
            groupId = o.optString("groupId").ifEmpty { null },
            source = FileSource.of(o.optString("source").ifEmpty { null }),
            mtime = o.optLong("mtime", 0L).takeIf { it > 0 },
            linkedPath = o.optString("linkedPath").ifEmpty { null },
            linkedSize = if (o.has("linkedSize")) o.optLong("linkedSize") else null,
            linkedMtime = if (o.has("linkedMtime")) o.optLong("linkedMtime") else null,
        )
    }.getOrNull()

    private companion object {
        // Guards the shared paper index, which is read and mutated in place.
        private val lock = Any()

        // The live index, keyed to the prefs instance it was built from.
        private var index: PapersIndex? = null
    }
}

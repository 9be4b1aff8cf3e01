package com.bradania.zotero.ink

import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroConflictException
import com.bradania.zotero.zotero.ZoteroDecodingException
import com.bradania.zotero.zotero.ZoteroForbiddenException
import com.bradania.zotero.zotero.ZoteroNotFoundException
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Concrete [InkTransport] over a Zotero library: stores the ink sidecar as
 * `imported_file` attachments whose content is the JSON document, tagged
 * with [TAG_PREFIX] plus the source attachment key.
 *
 *  - **Two shapes.** A sidecar is either a child of [parentItemKey] or, when
 *    that is null, a standalone item found by its tag.
 *
 *  - **Generations.** Up to [REMOTE_HISTORY_DEPTH] uploaded files are kept
 *    (named after [GENERATIONS]); fetch folds all of them with
 *    [InkGenerations], and a push past the limit overwrites the oldest one.
 */
class ZoteroInkTransport(
    private val client: ZoteroClient,
    private val attachmentKey: String,
    private val parentItemKey: String?,
    private val groupId: String?,
    private val fetchCache: FetchCache = FetchCache.shared,
    // Remembers which source served each sidecar file, when persistence is available.
    private val state: InkSyncStateStore? = null,
) : InkTransport {
    /**
     * Caches the folded server document per attachment, keyed by the combined
     * version it was fetched at, so an unchanged file set is not downloaded
     * again. Bounded by [limit], least recently used first out.
     */
    class FetchCache(private val limit: Int = 4) {
        companion object {
            // Survives transport re-creation — process-scoped.
            val shared: FetchCache = FetchCache()
        }

        private val lock = Any()

        // access-order LinkedHashMap = LRU
        private val entries = LinkedHashMap<String, Pair<String, InkGenerations.Folded>>(8, 0.75f, true)

        fun get(attachmentKey: String, version: String): InkGenerations.Folded? =
            synchronized(lock) { entries[attachmentKey]?.takeIf { it.first == version }?.second }

        fun store(
            attachmentKey: String,
            version: String,
            folded: InkGenerations.Folded,
        ) {
            synchronized(lock) {
                entries[attachmentKey] = version to folded
                while (entries.size > limit) {
                    // Access order puts the least recently read or written entry first, so that
                    // entry is evicted.
                    entries.remove(entries.keys.first())
                }
            }
        }

        fun invalidate(attachmentKey: String) {
            synchronized(lock) {
                entries.remove(attachmentKey)
            }
        }
    }

    override suspend fun fetch(): InkTransport.Remote {
        // Only items with an uploaded file (server md5 present) count.
        val all = findItems()
        val items = all.filter { ZoteroClient.normalizedMd5(it.md5) != null }
        if (items.isEmpty()) {
            // Drops any cached merge so a later reappearance of files is not matched against an
            // outdated entry.
            fetchCache.invalidate(attachmentKey)
            return InkTransport.Remote(null, null, emptyList())
        }
        val version = combinedVersion(items.mapNotNull { ZoteroClient.normalizedMd5(it.md5) })
        val files = items.map { remoteFile(it) }
        // Validate before downloading: an unchanged set of files means the
        // cached merged document is still the server truth.
        fetchCache.get(attachmentKey, version)?.let {
            DiagnosticLog.record("ink-sidecar", "fetch: unchanged, cached")
            return remote(it, version, files)
        }
        val generations =
            items.mapNotNull { item ->
                generationBytes(item)
            }
        // Every uploaded item answered not-found, so no document is reported, but the listing's
        // token and files are kept so the following push agrees with it.
        if (generations.isEmpty()) {
            fetchCache.invalidate(attachmentKey)
            return InkTransport.Remote(null, version, files)
        }
        val merged = InkGenerations.fold(generations)
        // If folding yields no document, the newest downloaded generation is used as is, because
        // items are sorted by ascending version.
        val doc = merged.doc ?: generations.last()
        val folded = InkGenerations.Folded(doc, merged.unreadable)
        // Only cache when every file could be downloaded.
        if (generations.size == items.size) fetchCache.store(attachmentKey, version, folded)
        DiagnosticLog.record(
            "ink-sidecar",
            "fetch: merged ${generations.size} sidecar generations" +
                if (folded.unreadable > 0) " (${folded.unreadable} this build cannot read)" else "",
        )
        return remote(folded, version, files)
    }

    private fun remote(
        folded: InkGenerations.Folded,
        version: String,
        files: List<InkTransport.RemoteFile>,
    ) = InkTransport.Remote(folded.doc, version, files, folded.unreadable)

    override suspend fun push(
        doc: ByteArray,
        existing: InkTransport.Remote,
    ): String {
        // Precondition: this push folded `existing`; if the live set no
        // longer matches, a newer history exists this one would not include.
        val late = findItems()
        val lateUploaded = late.filter { ZoteroClient.normalizedMd5(it.md5) != null }
        val lateVersion = combinedVersion(lateUploaded.mapNotNull { ZoteroClient.normalizedMd5(it.md5) })
        // With no uploaded file on the server there is no history to lose, so the push proceeds
        // whatever version the caller folded.
        if (lateUploaded.isNotEmpty() && existing.version != lateVersion) {
            val fresh = fetchQuietly()
            throw InkTransportConflict(fresh)
        }
        // Slot choice over every sidecar item, including ones without a file.
        val slot =
            chooseSlot(
                late.map {
                    Candidate(
                        key = it.key,
                        filename = it.filename,
                        md5 = it.md5,
                        version = it.version,
                    )
                },
                attachmentKey,
            )
        val key =
            slot.key?.also {
                if (slot.oldMd5 != null) {
                    DiagnosticLog.record("ink-sidecar", "push: overwriting oldest generation $it")
                }
            } ?: mapWriteErrors {
                // Create first, upload after: if the process dies between these
                // two calls, the file-less item is found and claimed on the
                // next push.
                createItem(slot.filename)
            }.also {
                DiagnosticLog.record("ink-sidecar", "push: created item $it (${if (parentItemKey == null) "standalone" else "child"})")
            }
        val upload =
            mapWriteErrors {
                client.uploadSidecarFile(
                    key,
                    slot.filename,
                    CONTENT_TYPE,
                    doc,
                    slot.oldMd5,
                    groupId,
                )
            }
        val savedVersion = upload.md5
        // Records which source accepted the upload so later downloads of this item can ask that
        // source first.
        state?.rememberSidecarSource(attachmentKey, key, upload.source)
        // The server file set changed, so the cached merge no longer reflects it.
        fetchCache.invalidate(attachmentKey)
        DiagnosticLog.record(
            "ink-sidecar",
            "push: uploaded ${doc.size} bytes to $key (${upload.source.wire})",
        )
        // The combined version of the file set now on the server.
        val kept =
            lateUploaded
                .filter { it.key != key }
                .mapNotNull { ZoteroClient.normalizedMd5(it.md5) }
        // The overwritten slot's old md5 is dropped and the new upload's md5 added. For example, a
        // kept "aaa" plus a new "bbb" gives sha1Hex of "aaa|bbb", which matches what the next
        // fetch computes, so the caller's version stays current.
        return combinedVersion(kept + savedVersion)
    }

    private fun remoteFile(item: ZoteroClient.ItemResponse) =
        InkTransport.RemoteFile(item.key, item.filename, ZoteroClient.normalizedMd5(item.md5), item.version)

    /**
     * The item's sidecar bytes, or null if the server has no file for it.
     * Only a not-found answer reads as null; other failures propagate.
     */
    internal suspend fun generationBytes(item: ZoteroClient.ItemResponse): ByteArray? {
        val download =
            try {
                client.downloadSidecarBytes(
                    item.key,
                    item.filename,
                    ZoteroClient.normalizedMd5(item.md5),
                    groupId,
                    state?.sidecarSource(attachmentKey, item.key),
                )
            } catch (_: ZoteroNotFoundException) {
                // A missing file skips only this generation; any other failure aborts the whole
                // fetch.
                return null
            }
        state?.rememberSidecarSource(attachmentKey, item.key, download.source)
        return download.data
    }

    internal suspend fun findItems(): List<ZoteroClient.ItemResponse> =
        if (parentItemKey != null) {
            // A child-shaped sidecar is looked up under its parent; a standalone one is found
            // through its tag.
            client.childItems(parentItemKey, "attachment", groupId)
        } else {
            client.searchAttachments(tag(attachmentKey), groupId)
        }.filter { isSidecar(it, attachmentKey) }
            .sortedBy { it.version }

    private suspend fun createItem(filename: String): String =
        client
            .createItems(
                listOf(
                    JSONObject()
                        .put("itemType", "attachment")
                        .put("title", TITLE)
                        .put("linkMode", "imported_file")
                        .put("contentType", CONTENT_TYPE)
                        .put("filename", filename)
                        .put("tags", JSONArray().put(JSONObject().put("tag", tag(attachmentKey))))
                        .apply { parentItemKey?.let { put("parentItem", it) } },
                ),
                groupId,
            ).firstOrNull()
            ?: throw ZoteroDecodingException("Zotero returned no key for the sidecar item")

    /**
     * Map Zotero write failures onto transport failures; anything else
     * propagates unchanged.
     */
    private suspend fun <T> mapWriteErrors(body: suspend () -> T): T =
        try {
            body()
        } catch (_: ZoteroConflictException) {
            // A conflict means our view is stale: refetch and surface it.
            val fresh = fetchQuietly()
            throw InkTransportConflict(fresh)
        } catch (_: ZoteroForbiddenException) {
            throw InkTransportReadOnly()
        }

    /** The current remote state, or null if it could not be fetched. */
    private suspend fun fetchQuietly(): InkTransport.Remote? =
        try {
            fetch()
        } catch (_: Throwable) {
            null
        }

    /** Everything about a sidecar item the transport needs to decide with. */
    data class Candidate(
        val key: String,
        val filename: String?,
        val md5: String?,
        val version: Int,
    )

    /** Which item a push writes into, and which file md5 it replaces. */
    data class Slot(
        val key: String?,
        val filename: String,
        val oldMd5: String?,
    )

    companion object {
        const val CONTENT_TYPE = "application/json"
        const val TAG_PREFIX = "bradania-ink:"
        const val TITLE = "Bradania handwriting (do not delete)"

        // Number of uploaded sidecar files kept per attachment.
        const val REMOTE_HISTORY_DEPTH = 2

        // Suffix of every sidecar filename, legacy and generation alike.
        const val FILENAME_SUFFIX = ".bradania-ink.json"

        // The generation family: one name component per kept file.
        val GENERATIONS = listOf("g1", "g2")

        fun filenamePrefix(attachmentKey: String): String = "$TITLE $attachmentKey"

        fun legacyFilename(attachmentKey: String): String = "${filenamePrefix(attachmentKey)}$FILENAME_SUFFIX"

        fun generationFilenames(attachmentKey: String): List<String> = GENERATIONS.map { "${filenamePrefix(attachmentKey)}.$it$FILENAME_SUFFIX" }

        fun tag(attachmentKey: String) = "$TAG_PREFIX$attachmentKey"

        /**
         * Whether an item is a sidecar of [attachmentKey]: an attachment
         * carrying its tag, or named with the legacy or a generation filename.
         */
        fun isSidecar(
            item: ZoteroClient.ItemResponse,
            attachmentKey: String,
        ) = isSidecar(item.itemType, item.tagNames, item.filename, attachmentKey)

        fun isSidecar(
            itemType: String,
            tags: List<String>,
            filename: String?,
            attachmentKey: String,
        ): Boolean {
            if (itemType != "attachment") return false
            if (tag(attachmentKey) in tags) return true
            if (filename == null) return false
            return filename == legacyFilename(attachmentKey) ||
                filename in generationFilenames(attachmentKey)
        }

        /**
         * The attachment key a sidecar item belongs to: from its tag, else
         * from its filename with any generation component stripped; null if
         * neither identifies one.
         */
        fun sidecarAttachmentKey(
            itemType: String,
            tags: List<String>,
            filename: String?,
        ): String? {
            if (itemType != "attachment") return null
            // An empty tag suffix falls through to filename parsing instead of yielding an empty
            // key.
            tags.firstOrNull { it.startsWith(TAG_PREFIX) }?.removePrefix(TAG_PREFIX)?.let { if (it.isNotEmpty()) return it }
            val prefix = filenamePrefix("") // "Bradania handwriting (do not delete) "
            if (filename == null ||
                filename.length < prefix.length + FILENAME_SUFFIX.length ||
                !filename.startsWith(prefix) ||
                !filename.endsWith(FILENAME_SUFFIX)
            ) {
                return null
            }
            var key = filename.substring(prefix.length, filename.length - FILENAME_SUFFIX.length)
            // Strip a recognized generation component.
            for (gen in GENERATIONS) {
                // Only the outermost recognised generation component is stripped per pass:
                // "KEY.g2" ends with ".g2" and becomes "KEY", while "KEY.g1.g2" loses ".g2" on the
                // second pass and keeps ".g1".
                if (key.endsWith(".$gen")) {
                    key = key.dropLast(gen.length + 1)
                } // ".g1"
            }
            // A name that is exactly the prefix plus the suffix, or only a generation component,
            // identifies no key.
            return key.ifEmpty { null }
        }

        fun sidecarAttachmentKey(item: ZoteroClient.ItemResponse): String? = sidecarAttachmentKey(item.itemType, item.tagNames, item.filename)

        /** One fingerprint for the whole set of files; the common
         *  single-file case keeps returning the plain md5. */
        fun combinedVersion(md5s: List<String>): String =
            if (md5s.size == 1) md5s[0] else sha1Hex(md5s.sorted().joinToString("|").toByteArray())

        fun sha1Hex(data: ByteArray): String = MessageDigest.getInstance("SHA-1").digest(data).joinToString("") { "%02x".format(it) }

        /**
         * An item without an uploaded file is claimed first. Below
         * [REMOTE_HISTORY_DEPTH] items, a new item gets the first free
         * generation filename; otherwise the oldest item (lowest version) is
         * overwritten.
         */
        fun chooseSlot(
            items: List<Candidate>,
            attachmentKey: String,
        ): Slot {
            items.firstOrNull {
                // A file-less item is one left by a crash between create and upload. Reusing it
                // keeps the item count from growing and needs no old md5 for the upload.
                ZoteroClient.normalizedMd5(it.md5) == null
            }?.let { draft ->
                return Slot(draft.key, draft.filename ?: legacyFilename(attachmentKey), null)
            }
            // Counts every sidecar item, file-less or not. With a depth of 2, one existing item
            // means the next free name of "g1" or "g2" is used.
            if (items.size < REMOTE_HISTORY_DEPTH) {
                val taken = items.mapNotNull { it.filename }.toSet()
                val fresh =
                    generationFilenames(attachmentKey).firstOrNull {
                        it !in taken
                    } ?: legacyFilename(attachmentKey)
                return Slot(null, fresh, null)
            }
            // Ties on version resolve to the first one in list order. The old md5 is passed so the
            // upload replaces exactly that file.
            val oldest = items.minBy { it.version }
            return Slot(oldest.key, oldest.filename ?: legacyFilename(attachmentKey), ZoteroClient.normalizedMd5(oldest.md5))
        }
    }
}

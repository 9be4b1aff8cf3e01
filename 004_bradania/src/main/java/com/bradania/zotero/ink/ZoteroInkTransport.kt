package com.bradania.zotero.ink

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroConflictException
import com.bradania.zotero.zotero.ZoteroDecodingException
import com.bradania.zotero.zotero.ZoteroForbiddenException
import com.bradania.zotero.zotero.ZoteroNotFoundException
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Stores the ink sidecar as an ordinary `.json` file attachment in Zotero.
 *
 * The file is a child attachment of the PDF's parent item when one exists; for a standalone
 * PDF it is a freestanding attachment found again by its tag.
 *
 * Several sidecar generations can exist for one PDF. Every one of them is fetched and their
 * documents are merged in the core; a push writes a single file, either into a free
 * generation slot or over the oldest generation.
 */
class ZoteroInkTransport(
    private val client: ZoteroClient,
    /** The PDF attachment whose sidecar this transport reads and writes. */
    private val attachmentKey: String,
    /** Parent item to attach the sidecar to; `null` for a standalone PDF. */
    private val parentItemKey: String?,
    /** `null` for a personal library; the group id for a group library. */
    private val groupId: String?,
    /**
     * Remembers the last fetched document per attachment, keyed by the same token the engine
     * carries as its remote version, so a cached document can only answer for its own state.
     */
    private val fetchCache: FetchCache = FetchCache.shared,
    /** Remembers where each sidecar's bytes came from during the last sync. */
    private val state: InkSyncStateStore? = null,
) : InkTransport {

    /**
     * A bounded, least-recently-used cache of fetched documents, keyed by attachment and
     * remote version. Bounded because entries hold full document copies.
     */
    class FetchCache(private val limit: Int = 4) {
        companion object {
            val shared = FetchCache()
        }

        private val lock = Any()
        /**
         * Access order (the `true` argument) makes every lookup, including a `get` whose version
         * does not match, move the entry to the end, so the first key is always the least recently
         * used.
         */
        private val entries = LinkedHashMap<String, Pair<String, ByteArray>>(8, 0.75f, true)

        fun get(attachmentKey: String, version: String): ByteArray? = synchronized(lock) {
            entries[attachmentKey]?.takeIf { it.first == version }?.second
        }

        fun store(attachmentKey: String, version: String, data: ByteArray) = synchronized(lock) {
            entries[attachmentKey] = version to data
            while (entries.size > limit) {
                // Evicts least-recently-used attachments until at most `limit` remain; with the
                // default of 4 a fifth attachment pushes out the one untouched longest.
                entries.remove(entries.keys.first())
            }
        }

        fun invalidate(attachmentKey: String) {
            synchronized(lock) { entries.remove(attachmentKey) }
        }
    }

    /** One sidecar file found for a PDF: which item it lives on and what it hashed to. */
    data class Candidate(
        val key: String,
        val filename: String?,
        val md5: String?,
        val version: Int,
    )

    /** The file name and overwritten item one upload should use. */
    data class Slot(val key: String?, val filename: String, val oldMd5: String?)

    /** Downloads every uploaded sidecar generation of this PDF and merges them into one document. */
    override suspend fun fetch(): InkTransport.Remote {
        val items = findItems().filter { ZoteroClient.normalizedMd5(it.md5) != null }
        if (items.isEmpty()) {
            fetchCache.invalidate(attachmentKey)
            return InkTransport.Remote(null, null, emptyList())
        }
        /**
         * The token depends only on the set of uploaded md5s, so a fetch and the following push
         * agree on it regardless of listing order.
         */
        val version = combinedVersion(items.mapNotNull { ZoteroClient.normalizedMd5(it.md5) })
        val files = items.map { item -> remoteFile(item) }

        // Unchanged remote state: answer from the cache without downloading anything.
        fetchCache.get(attachmentKey, version)
            ?.let { cached ->
                DiagnosticLog.record("ink-sidecar", "fetch: unchanged, cached")
                // The file list still comes from the current listing, not from the cache.
                return InkTransport.Remote(data = cached, version = version, files = files)
            }

        // Merge whatever downloads. The document is only cached when every generation arrived.
        var data: ByteArray? = null
        var downloaded = 0
        var lastResolved: ByteArray? = null
        for (item in items) {
            val content = generationBytes(item) ?: continue
            downloaded++
            lastResolved = content
            val document = BradaniaCore.inkLoad(content) ?: continue
            // If the core cannot merge, the newer document replaces everything merged so far
            // rather than failing the fetch.
            data = data?.let { BradaniaCore.mergeInk(it, document) ?: document } ?: document
        }
        /**
         * Every listed generation was missing on Zotero, so no document is reported, but the
         * listing's token and files are kept so the following push agrees with it.
         */
        if (downloaded == 0) {
            fetchCache.invalidate(attachmentKey)
            return InkTransport.Remote(null, version, files)
        }
        /**
         * When no generation parsed, the raw bytes of the last download are returned instead. The
         * `!!` holds because `downloaded > 0` means at least one download set `lastResolved`.
         */
        val document = data ?: lastResolved!!
        /**
         * A partial merge is not cached, so the next fetch with the same token downloads again
         * instead of reusing an incomplete document.
         */
        if (downloaded == items.size) fetchCache.store(attachmentKey, version, document)
        DiagnosticLog.record("ink-sidecar", "fetch: merged $downloaded sidecar generations")
        return InkTransport.Remote(document, version, files)
    }

    /** `null` when the generation's file is not found on Zotero. */
    internal suspend fun generationBytes(item: ZoteroClient.ItemResponse): ByteArray? {
        val bytes =
            try {
                client.downloadSidecarBytes(
                    item.key,
                    item.filename,
                    ZoteroClient.normalizedMd5(item.md5),
                    groupId,
                    state?.sidecarSource(attachmentKey, item.key),
                )
            } catch (_: ZoteroNotFoundException) {
                // A missing file only skips this generation; the other generations can still be
                // merged.
                return null
            }
        // The recorded source is handed back on the next download of this item.
        state?.rememberSidecarSource(attachmentKey, item.key, bytes.source)
        return bytes.data
    }

    override suspend fun push(doc: ByteArray, existing: InkTransport.Remote): String {
        val items = findItems()
        val uploaded = items.filter { ZoteroClient.normalizedMd5(it.md5) != null }
        val currentVersion =
            combinedVersion(uploaded.mapNotNull { ZoteroClient.normalizedMd5(it.md5) })
        // The throw precedes create so a conflict cannot duplicate file items. A file without
        // an md5 has no token, so it does not block the upload.
        if (uploaded.isNotEmpty() && existing.version != currentVersion) {
            throw InkTransportConflict(fetchQuietly())
        }
        // Items without an md5 are passed in too, so a half-created item from an earlier push is
        // reused instead of adding another.
        val slot = chooseSlot(items.map { Candidate(it.key, it.filename, it.md5, it.version) }, attachmentKey)
        val itemKey =
            slot.key
                ?.also {
                    if (slot.oldMd5 != null) DiagnosticLog.record("ink-sidecar", "push: overwriting oldest generation $it")
                } ?: run {
                    // Zotero's ordinary item-create endpoint, not the file APIs.
                    val created = mapWriteErrors { createItem(slot.filename) }
                    DiagnosticLog.record(
                        "ink-sidecar",
                        "push: created item $created (${if (parentItemKey == null) "standalone" else "child"})"
                    )
                    created
                }
        val stored =
            mapWriteErrors {
                client.uploadSidecarFile(itemKey, slot.filename, CONTENT_TYPE, doc, slot.oldMd5, groupId)
            }
        val md5 = stored.md5
        state?.rememberSidecarSource(attachmentKey, itemKey, stored.source)
        // The next fetch must see what this push wrote rather than answer with the
        // document it just superseded.
        fetchCache.invalidate(attachmentKey)
        DiagnosticLog.record("ink-sidecar", "push: uploaded ${doc.size} bytes to $itemKey (${stored.source.wire})")
        // What is left on the item after this push.
        val survivors = uploaded.filter { it.key != itemKey }.mapNotNull { ZoteroClient.normalizedMd5(it.md5) }
        return combinedVersion(survivors + md5)
    }

    /** This PDF's sidecar items, in a stable order. */
    internal suspend fun findItems(): List<ZoteroClient.ItemResponse> {
        val candidates =
            if (parentItemKey != null) {
                client.childItems(parentItemKey, "attachment", groupId)
            } else {
                client.searchAttachments(tag(attachmentKey), groupId)
            }
        return candidates
            .filter { isSidecar(it, attachmentKey) }
            .sortedBy { it.key }
    }

    private fun remoteFile(item: ZoteroClient.ItemResponse): InkTransport.RemoteFile =
        InkTransport.RemoteFile(item.key, item.filename, ZoteroClient.normalizedMd5(item.md5), item.version)

    private suspend fun createItem(filename: String): String {
        val att = JSONObject()
            .put("itemType", "attachment")
            .put("title", TITLE)
            .put("linkMode", "imported_file")
            .put("contentType", CONTENT_TYPE)
            .put("filename", filename)
            .put("tags", JSONArray().put(JSONObject().put("tag", tag(attachmentKey))))
        if (parentItemKey != null) att.put("parentItem", parentItemKey)
        // Exactly one object is sent, so only the first returned key matters.
        return client.createItems(listOf(att), groupId).firstOrNull()
            ?: throw ZoteroDecodingException("Zotero returned no key for the sidecar item")
    }

    /**
     * Only Zotero's verdict becomes the sync engine's vocabulary here. Offline and
     * malformed responses keep their own exceptions, so a flaky network can never be
     * reported as a conflict to resolve.
     */
    private suspend fun <T> mapWriteErrors(body: suspend () -> T): T {
        return try {
            body()
        } catch (_: ZoteroConflictException) {
            // Conflict carries a fresh remote so the engine can merge and retry; fetchQuietly
            // turns a failed refetch into null instead of hiding the conflict.
            throw InkTransportConflict(fetchQuietly())
        } catch (_: ZoteroForbiddenException) {
            throw InkTransportReadOnly()
        }
    }

    private suspend fun fetchQuietly(): InkTransport.Remote? =
        try {
            // Any failure, including cancellation, yields null here so the conflict that triggered
            // this call is still the one thrown.
            fetch()
        } catch (_: Throwable) {
            null
        }

    companion object {
        internal const val CONTENT_TYPE = "application/json"

        /** Prefix of the tag that marks an item as a given PDF's sidecar. */
        internal const val TAG_PREFIX = "bradania-ink:"

        /** What users see in Zotero's item pane. */
        internal const val TITLE = "Bradania handwriting (do not delete)"

        /** How many sidecar generations are kept on Zotero. */
        internal const val REMOTE_HISTORY_DEPTH = 2

        fun filenamePrefix(attachmentKey: String) = "$TITLE $attachmentKey"

        /** The [filenamePrefix] shape without a generation part. */
        fun legacyFilename(attachmentKey: String) = "${filenamePrefix(attachmentKey)}$FILENAME_SUFFIX"

        /** The tag is what lets search find a standalone PDF's sidecar. */
        fun tag(attachmentKey: String) = "$TAG_PREFIX$attachmentKey"

        /** An attachment carrying this PDF's tag or one of its sidecar filenames. */
        fun isSidecar(itemType: String, tags: List<String>, filename: String?, attachmentKey: String): Boolean {
            if (itemType != "attachment") return false
            // A tagged attachment counts as a sidecar whatever its filename; untagged ones must
            // match one of the known names exactly.
            if (tags.contains(tag(attachmentKey))) return true
            val name = filename ?: return false
            return name == legacyFilename(attachmentKey) || name in generationFilenames(attachmentKey)
        }

        fun isSidecar(item: ZoteroClient.ItemResponse, attachmentKey: String): Boolean =
            isSidecar(item.itemType, item.tagNames, item.filename, attachmentKey)

        fun chooseSlot(items: List<Candidate>, attachmentKey: String): Slot {
            // An item that never received a file is reused before anything else.
            items.firstOrNull { ZoteroClient.normalizedMd5(it.md5) == null }?.let {
                // Such an item has no md5 to guard the upload with, so oldMd5 is null.
                return Slot(it.key, it.filename ?: legacyFilename(attachmentKey), null)
            }
            // Fewer than two items means a free slot, so a new item is created under the first
            // generation filename not already in use. The legacy name is used only if both
            // generation names are taken.
            if (items.size < 2) {
                val unavailableNames = items.mapNotNull { it.filename }.toSet()
                val filename =
                    generationFilenames(attachmentKey).firstOrNull { it !in unavailableNames }
                        ?: legacyFilename(attachmentKey)
                return Slot(null, filename, null)
            }

            // Every slot is taken: overwrite the oldest generation, guarded by its md5.
            val target = items.minBy { it.version }
            return Slot(
                target.key,
                target.filename ?: legacyFilename(attachmentKey),
                ZoteroClient.normalizedMd5(target.md5)
            )
        }

        /** One filename per remote generation slot. */
        fun generationFilenames(attachmentKey: String) =
            listOf("g1", "g2").map { "${filenamePrefix(attachmentKey)}.$it$FILENAME_SUFFIX" }

        const val FILENAME_SUFFIX = ".bradania-ink.json"

        /** A change token names the files that produced it, not merely how many there were. */
        fun combinedVersion(md5s: List<String>): String =
            if (md5s.size == 1) md5s[0]
            else sha1Hex(md5s.sorted().joinToString("|").toByteArray())

        fun sha1Hex(data: ByteArray): String =
            MessageDigest.getInstance("SHA-1").digest(data).joinToString("") { "%02x".format(it) }
    }
}

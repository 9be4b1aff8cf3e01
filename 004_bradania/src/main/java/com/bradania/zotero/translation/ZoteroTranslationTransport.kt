package com.bradania.zotero.translation

import com.bradania.mendeley.translation.TranslationShareFile
import com.bradania.mendeley.translation.TranslationShareRequests
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroConflictException
import com.bradania.zotero.zotero.ZoteroDecodingException
import com.bradania.zotero.zotero.ZoteroNotFoundException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Zotero Web API face of translation sharing: which attachment items are share files and
 * request files for a given paper and target language, how a push lands in one of the generation
 * slots, and the pull's merge across the stored generations.
 */
class ZoteroTranslationTransport(
    private val library: Library,
    private val attachmentKey: String,
    private val parentItemKey: String?,
    private val targetLanguage: String,
    private val merge: (ByteArray, ByteArray) -> ByteArray? = { a, b ->
        BradaniaCore.translationShareMerge(a, b)
    },
) {
    /** The Zotero calls the transport needs. */
    interface Library {
        suspend fun children(parentItemKey: String): List<ZoteroClient.ItemResponse>
        suspend fun tagged(tag: String): List<ZoteroClient.ItemResponse>
        suspend fun download(itemKey: String): ByteArray
        suspend fun upload(
            itemKey: String,
            filename: String,
            contentType: String,
            data: ByteArray,
            oldMd5: String?,
        )
        suspend fun create(write: JSONObject): String
    }

    constructor(
        client: ZoteroClient,
        attachmentKey: String,
        parentItemKey: String?,
        targetLanguage: String,
    ) : this(ClientLibrary(client), attachmentKey, parentItemKey, targetLanguage)

    private class ClientLibrary(private val client: ZoteroClient) : Library {
        override suspend fun children(parentItemKey: String) =
            client.childItems(parentItemKey, "attachment", null)

        override suspend fun tagged(tag: String) = client.searchAttachments(tag, null)

        override suspend fun download(itemKey: String) = client.downloadFileBytes(itemKey, null)

        override suspend fun upload(
            itemKey: String,
            filename: String,
            contentType: String,
            data: ByteArray,
            oldMd5: String?,
        ) {
            client.uploadItemFile(itemKey, filename, contentType, data, oldMd5, null)
        }

        // A create response without a key is treated as a decoding failure rather than returning
        // an empty key.
        override suspend fun create(write: JSONObject): String =
            client.createItems(listOf(write), null).firstOrNull()
                ?: throw ZoteroDecodingException("Zotero returned no key for the translation item")
    }

    /** A translation attachment as the listing saw it — enough to choose, download, and write. */
    data class Candidate(
        val key: String,
        val filename: String?,
        val md5: String?,
        val version: Int,
    )

    /**
     * [merged] is the merge of every downloadable share file for this paper + language, or null
     * if nothing downloaded; [items] is the share listing that produced it.
     */
    data class RemoteShare(
        val merged: ByteArray?,
        val items: List<Candidate>,
    )

    /** Where an upload lands: an existing item [key] (or null to create one), its file name, and
     *  the md5 of the file it replaces. */
    data class Slot(
        val key: String?,
        val filename: String,
        val oldMd5: String?,
    )

    /**
     * Every translation item (shares and requests, of any language) for this attachment, sorted.
     * Both fetch calls list freshly by default; a caller may pass one listing to several calls.
     */
    suspend fun items(): List<ZoteroClient.ItemResponse> {
        val raw = if (parentItemKey != null) {
            library.children(parentItemKey)
        } else {
            // Without a parent item, find the translation items through their tag.
            library.tagged(tag(attachmentKey))
        }
        /**
         * Sorting by version orders the listing oldest first. Both fetch functions and
         * chooseSlot's "oldest" rely on this version field.
         */
        return raw
            .filter { isTranslationItem(it.itemType, it.filename, attachmentKey) }
            .sortedBy { it.version }
    }

    /** The merge of the downloadable share files for this paper + language. */
    suspend fun fetchShare(listing: List<ZoteroClient.ItemResponse>? = null): RemoteShare {
        val shares = (listing ?: items()).filter {
            isShare(it.itemType, it.filename, attachmentKey, targetLanguage)
        }
        var merged: ByteArray? = null
        for (item in shares) {
            // Items without a stored file are skipped without a download.
            if (ZoteroClient.normalizedMd5(item.md5) == null) continue
            val bytes = downloadQuietly(item) ?: continue
            // The first downloaded file seeds the merge. If a merge returns null, the accumulated
            // result is kept and that file is dropped. Since items() sorts by version, files are
            // folded oldest first.
            merged = if (merged == null) bytes else (merge(merged, bytes) ?: merged)
        }
        return RemoteShare(
            merged,
            shares.map { Candidate(it.key, it.filename, it.md5, it.version) },
        )
    }

    /** Parsed request files for this paper + language (foreign files skipped). */
    suspend fun fetchRequests(
        listing: List<ZoteroClient.ItemResponse>? = null,
    ): List<TranslationShareRequests> {
        val requestItems = (listing ?: items()).filter {
            isRequests(it.itemType, it.filename, attachmentKey, targetLanguage)
        }
        return requestItems.mapNotNull { item ->
            if (ZoteroClient.normalizedMd5(item.md5) == null) return@mapNotNull null
            val bytes = downloadQuietly(item) ?: return@mapNotNull null
            val requests = TranslationShareRequests.decode(bytes) ?: return@mapNotNull null
            // The file's own fields must agree with the paper + language its name claims.
            if (requests.targetLanguage != targetLanguage || requests.documentId != attachmentKey) {
                DiagnosticLog.record("translation-share", "read · requests for another paper or language skipped")
                null
            } else requests
        }
    }

    /**
     * Uploads [file] into a slot chosen from [existing]. On a conflict, merges it with the freshly
     * fetched share and uploads once more into a slot chosen from the fresh listing.
     */
    suspend fun pushShare(file: ByteArray, existing: List<Candidate>) {
        try {
            upload(file, chooseSlot(existing, attachmentKey, targetLanguage), "Bradania translation (do not delete)")
        } catch (e: ZoteroConflictException) {
            val fresh = fetchShare()
            // With no remote share, or if the merge returns null, the local file is uploaded
            // unchanged.
            val merged = fresh.merged?.let { merge(it, file) ?: file } ?: file
            upload(merged, chooseSlot(fresh.items, attachmentKey, targetLanguage), "Bradania translation (do not delete)")
        }
    }

    /**
     * Publishes this device's request file for the paper + language. Nothing is written when no
     * stored file exists and nothing is wanted, or when the stored file already carries exactly
     * these [wants].
     */
    suspend fun pushRequests(
        deviceTag: String,
        requests: ByteArray?,
        wants: List<String>,
    ) {
        val filename = requestsFilename(attachmentKey, targetLanguage, deviceTag)
        // Matching is on the exact filename, so each device tag owns exactly one request item per
        // paper and language.
        val mine = items().firstOrNull { it.filename == filename }
        // With no stored file of its own, this device writes only when it wants something. An
        // empty wants list never creates an empty file.
        if (mine == null || ZoteroClient.normalizedMd5(mine.md5) == null) {
            if (wants.isEmpty()) return
        } else {
            val currentWants = downloadQuietly(mine)?.let { wantsOf(it) }
            // Wants are compared as sets, so a difference only in order or duplicates does not
            // trigger a write. When the stored file cannot be read or parsed, currentWants is null
            // and the file is republished.
            if (currentWants != null && currentWants == wants.toSet()) return // unchanged: publish nothing
        }
        // Whenever wants is empty or requests is null, an empty requests file replaces the stored
        // one. This withdraws earlier wants instead of deleting the item.
        val payload = if (wants.isEmpty() || requests == null) emptyRequests() else requests
        // Passing the stored md5 ties the replacement to the file that was just checked.
        upload(payload, Slot(mine?.key, filename, mine?.let { ZoteroClient.normalizedMd5(it.md5) }),
            "Bradania translation requests (do not delete)")
    }

    /** A requests file with no wants for this paper + language. */
    private fun emptyRequests(): ByteArray =
        TranslationShareFile.requests(attachmentKey, "", targetLanguage, "", emptyList())

    private fun wantsOf(bytes: ByteArray): Set<String>? {
        return try {
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            // A missing "wants" array reads as null, not as an empty set, so such a file is always
            // republished.
            val array = json.optJSONArray("wants") ?: return null
            (0 until array.length()).map(array::getString).toSet()
        } catch (_: Throwable) {
            null // unparseable: the caller republishes
        }
    }

    /** Downloads the item's file; a file missing from storage is logged and read as null. */
    private suspend fun downloadQuietly(item: ZoteroClient.ItemResponse): ByteArray? =
        try {
            library.download(item.key)
        } catch (e: ZoteroNotFoundException) {
            DiagnosticLog.record("translation-share", "read · not in Zotero storage item=${item.key}")
            null
        }

    private suspend fun upload(data: ByteArray, slot: Slot, title: String) {
        // When the slot has no key, the item is created first and then receives the file.
        val key = slot.key ?: createItem(slot.filename, title)
        library.upload(key, slot.filename, CONTENT_TYPE, data, slot.oldMd5)
        DiagnosticLog.record("translation-share", "push · ${data.size} bytes to $key (${slot.filename.takeLast(28)})")
    }

    /** Creates a tagged attachment item (under the parent item when there is one) and returns its key. */
    private suspend fun createItem(filename: String, title: String): String {
        val item = JSONObject()
            .put("itemType", "attachment")
            .put("title", title)
            .put("linkMode", "imported_file")
            .put("contentType", CONTENT_TYPE)
            .put("filename", filename)
            .put("tags", JSONArray().put(JSONObject().put("tag", tag(attachmentKey))))
        // Without a parent item, the tag is the only way items() can find this item again.
        parentItemKey?.let { item.put("parentItem", it) }
        return library.create(item)
    }

    companion object {
        const val CONTENT_TYPE = "application/json"
        const val TAG_PREFIX = "bradania-translation:"
        /**
         * This equals the number of generation names, so at most two share files exist per paper
         * and language.
         */
        const val REMOTE_HISTORY_DEPTH = 2

        fun sharePrefix(attachmentKey: String, targetLanguage: String): String =
            "Bradania translation (do not delete) $attachmentKey.$targetLanguage"

        /** The file names of the share generation slots for this paper + language. */
        fun generationFilenames(attachmentKey: String, targetLanguage: String): List<String> =
            listOf("g1", "g2").map {
                sharePrefix(attachmentKey, targetLanguage) + "." + it + ".bradania-translation.json"
            }

        fun requestsFilename(attachmentKey: String, targetLanguage: String, deviceTag: String): String =
            "Bradania translation requests (do not delete) $attachmentKey.$targetLanguage.$deviceTag.bradania-translation-requests.json"

        fun tag(attachmentKey: String): String = TAG_PREFIX + attachmentKey

        fun isShare(itemType: String, filename: String?, attachmentKey: String, targetLanguage: String): Boolean {
            if (itemType != "attachment") return false
            // Only the exact generation names count as shares. Any other file with the share
            // suffix is never merged or replaced.
            return filename != null && filename in generationFilenames(attachmentKey, targetLanguage)
        }

        fun isRequests(itemType: String, filename: String?, attachmentKey: String, targetLanguage: String): Boolean {
            if (itemType != "attachment") return false
            val name = filename ?: return false
            // The trailing "." after the language keeps a language code from matching another code
            // that extends it. The device tag sits between this prefix and the suffix.
            return name.startsWith("Bradania translation requests (do not delete) $attachmentKey.$targetLanguage.") &&
                name.endsWith(".bradania-translation-requests.json")
        }

        fun isTranslationItem(itemType: String, filename: String?, attachmentKey: String): Boolean {
            if (itemType != "attachment") return false
            val name = filename ?: return false
            // The language is not checked here, so items of every language for this attachment are
            // returned.
            return (name.startsWith("Bradania translation (do not delete) $attachmentKey.") &&
                name.endsWith(".bradania-translation.json")) ||
                (name.startsWith("Bradania translation requests (do not delete) $attachmentKey.") &&
                    name.endsWith(".bradania-translation-requests.json"))
        }

        /** The [codes] for which [names] holds a request file of this paper. */
        fun requestedLanguages(names: List<String>, attachmentKey: String, codes: Collection<String>): Set<String> {
            // LinkedHashSet keeps the order of codes as given.
            val out = LinkedHashSet<String>()
            for (code in codes) {
                if (names.any { isRequests("attachment", it, attachmentKey, code) }) {
                    out.add(code)
                }
            }
            return out
        }

        /**
         * An item without a file is reused first; otherwise a new item takes a free generation
         * name while fewer than [REMOTE_HISTORY_DEPTH] exist; otherwise the lowest-version item
         * is replaced.
         */
        fun chooseSlot(items: List<Candidate>, attachmentKey: String, targetLanguage: String): Slot {
            val names = generationFilenames(attachmentKey, targetLanguage)
            // A candidate whose md5 normalizes to null has no stored file, so it is filled before
            // any other choice and gets no oldMd5. A missing filename falls back to the first
            // generation name.
            items.firstOrNull { ZoteroClient.normalizedMd5(it.md5) == null }?.let { empty ->
                return Slot(empty.key, empty.filename ?: names[0], null)
            }
            // With zero or one share listed, a new item is created under a generation name not yet
            // taken. For example, if only the g1 name is taken, the g2 name is chosen.
            if (items.size < REMOTE_HISTORY_DEPTH) {
                val taken = items.mapNotNull { it.filename }.toSet()
                return Slot(null, names.firstOrNull { it !in taken } ?: names[0], null)
            }
            // All candidates here have a file and there are at least REMOTE_HISTORY_DEPTH of them,
            // so the lowest version is overwritten. Its md5 goes along as oldMd5, so a concurrent
            // replacement surfaces as a conflict rather than a silent overwrite.
            val oldest = items.minBy { it.version }
            return Slot(oldest.key, oldest.filename ?: names[0], ZoteroClient.normalizedMd5(oldest.md5))
        }
    }
}

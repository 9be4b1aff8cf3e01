/*
 * Speaks the Zotero web API for one account. Every call builds its path from the user or group
 * library, sends it through a lazily built transport that asks for the API key on demand, and
 * decodes the JSON body into item, folder and listing types. Listing reads and key checks first
 * try ZoteroReadRelay and fall back to the transport, remembering which one answered. Item edits
 * read the item's version first and send it with the write, so a change made in between is refused
 * rather than overwritten. The companion turns raw items into paper rows, grouping PDF children
 * under their parent and gathering collection memberships.
 */
package com.bradania.zotero.zotero

import android.content.Context
import com.bradania.zotero.filesync.FileSource
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.library.LibraryCensus
import com.bradania.zotero.rename.PaperRenameApp
import com.bradania.zotero.sync.PdfDownloads
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Zotero web API (version 3) for one account, the way the app uses it: the library
 * listing, collections, groups, item writes guarded by `If-Unmodified-Since-Version`,
 * notes, annotations, settings and attachment files.
 *
 * Requests go through [ZoteroTransport] (API-version header, bearer key, paging, 429 and
 * retry handling, HTTP status to exception). The base is [ZoteroConfig.API_BASE]. A write
 * that lost a version race surfaces as [ZoteroConflictException] (HTTP 412).
 */
class ZoteroClient(
    context: Context,
    /** Optional pin to a specific account; when null the active account is used. */
    private val pinnedAccountId: String?,
) {
    /**
     * The application context is kept rather than the one passed in, so a long-lived client does
     * not hold on to an activity or service.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Initializers and init blocks run in declaration order, so appContext is already assigned
     * when it is handed to AccountStore here.
     */
    init {
        // Runs before any property reads AccountStore.
        AccountStore.init(appContext)
    }

    /** The account (the Zotero user id) this client acts for; re-evaluated on every call. */
    @get:JvmName("userIdValue")
    val userId: String
        get() = pinnedAccountId ?: AccountStore.activeId ?: AccountStore.ANONYMOUS

    /**
     * The JvmName on the userId getter frees the JVM name getUserId for this function, so Java
     * callers get a plain getter and the two declarations do not clash.
     */
    fun getUserId(): String = userId

    /** Signed in means an API key is stored for the account. */
    @get:JvmName("signedIn")
    val isSignedIn: Boolean
        get() = AccountStore.tokens(userId) != null

    /**
     * In the same way, the isSignedIn getter is renamed to signedIn so that this function can take
     * the JVM name isSignedIn.
     */
    fun isSignedIn(): Boolean = isSignedIn

    /** The stored API key; a missing one is a signed-out account. */
    fun apiKey(): String =
        AccountStore.tokens(userId)?.apiKey
            ?: throw ZoteroAuthException(401, "signed out", signedOut = true)

    /**
     * Built on the first request. The key is passed as a function, so each time the transport
     * calls it the key is looked up for the current userId; a signed-out account throws
     * ZoteroAuthException at that point, not when the transport is built.
     */
    private val transport: ZoteroTransport by lazy {
        ZoteroTransport(
            ZoteroConfig.API_BASE,
            apiKey = { apiKey() },
            userAgent = ZoteroConfig.BRADANIA_USER_AGENT,
            pageLimit = ZoteroConfig.PAGE_LIMIT,
            pageCap = ZoteroConfig.PAGE_CAP,
        )
    }

    /**
     * A getter, not a stored value: without a pinned account it follows whichever account is
     * active at each access.
     */
    val cachedFilesDir: File get() = AccountStore.filesDir(appContext, userId)

    /** Cached files are keyed by attachment key under the account's directory. */
    fun cachedFilePath(fileId: String): File = File(cachedFilesDir, "$fileId.pdf")

    /** `/users/{id}` or `/groups/{id}`: every library path starts here. */
    private fun library(groupId: String?): String =
        if (groupId.isNullOrEmpty()) "/users/$userId" else "/groups/$groupId"

    // ---- Reads -------------------------------------------------------------------

    /** One page of a listing plus whether the nearer Zotero answered it. */
    private class Paged(val items: List<JSONObject>, val libraryVersion: Int?, val nearer: Boolean)

    /** GET through the nearer Zotero when it answers, else through zotero.org. */
    private suspend fun read(path: String, query: List<Pair<String, String>>): Pair<ZoteroTransport.Reply, Boolean> {
        /**
         * The relay is asked first, on the IO dispatcher. Its reply is used only when it is
         * present and has a 2xx status, so a null reply or any error status falls back to
         * zotero.org.
         */
        val relayed = withContext(Dispatchers.IO) { ZoteroReadRelay.relayed("GET", path, query) }
        if (relayed != null && relayed.code in 200..299) return relayed to true
        /**
         * The Boolean tells callers whether the answer came from the relay; this path always
         * reports false.
         */
        return transport.request("GET", path, query) to false
    }

    /** Every page of a listing, following `Total-Results` through `start`/`limit`. */
    private suspend fun pages(path: String, query: List<Pair<String, String>> = emptyList()): Paged {
        // Rows from every page are gathered in server order into one list.
        val items = mutableListOf<JSONObject>()
        // start advances by the rows actually received rather than by the limit, so a short page
        // does not skip rows.
        var start = 0
        var version: Int? = null
        var nearer = false
        var pages = 0
        // Pages are requested until an empty page arrives or start reaches the reported total.
        // Example: with Total-Results 250 and pages of 100, 100 and 50, start goes 100, 200, 250,
        // and the loop stops after three requests.
        while (true) {
            val params = query + listOf("limit" to ZoteroConfig.PAGE_LIMIT.toString(), "start" to start.toString())
            val (reply, relayed) = read(path, params)
            // A single relayed page is enough to mark the whole listing as answered by the nearer
            // Zotero.
            nearer = nearer || relayed
            // decodeArray keeps only the object entries and turns malformed JSON into
            // ZoteroDecodingException naming the path.
            val page = decodeArray(path, reply.body)
            // The first page's version is the one the listing started from.
            if (version == null) version = reply.libraryVersion
            items += page
            start += page.size
            pages++
            val total = reply.totalResults ?: items.size
            // Without a Total-Results header the total is the number of rows gathered so far,
            // which start equals, so such a listing ends after its first page.
            if (page.isEmpty() || start >= total) break
            // PAGE_CAP bounds the loop when a server keeps reporting more rows than it returns;
            // reaching it throws instead of returning a partial listing.
            if (pages >= ZoteroConfig.PAGE_CAP) {
                throw ZoteroApiException(0, "GET $path: more than ${ZoteroConfig.PAGE_CAP} pages, the listing does not end")
            }
        }
        return Paged(items, version, nearer)
    }

    /**
     * Single-object reads go straight to the transport; only listings and key checks try the
     * relay.
     */
    private suspend fun getObject(path: String, query: List<Pair<String, String>> = emptyList()): JSONObject =
        decodeObject(path, transport.request("GET", path, query).body)

    /** The `Total-Results` count of a listing, read with a one-row page. */
    private suspend fun count(path: String, query: List<Pair<String, String>> = emptyList()): Int? =
        transport.request("GET", path, query + ("limit" to "1")).totalResults

    /** The library's current version (`Last-Modified-Version`). */
    suspend fun libraryVersion(groupId: String?): Int {
        // format=versions with limit 1 keeps the body minimal, since only the
        // Last-Modified-Version header is used.
        val reply = transport.request(
            "GET", "${library(groupId)}/items",
            listOf("format" to "versions", "limit" to "1"),
        )
        // A reply without that header yields 0.
        return reply.libraryVersion ?: 0
    }

    /** One item with its version and data. */
    suspend fun fetchItem(key: String, groupId: String?): ItemResponse =
        itemOf(getObject("${library(groupId)}/items/$key"))

    /** The children of [parentKey] of one item type (attachment, annotation, note). */
    suspend fun childItems(parentKey: String, itemType: String, groupId: String?): List<ItemResponse> =
        childListing(parentKey, itemType, groupId).items

    /** [childItems] with where the answer came from. */
    suspend fun childListing(parentKey: String, itemType: String, groupId: String?): ChildListing {
        // Pages through every child of that type; the nearer flag is true if any page was relayed.
        val paged = pages("${library(groupId)}/items/$parentKey/children", listOf("itemType" to itemType))
        val items = paged.items.map { itemOf(it) }
        return ChildListing(items, paged.nearer)
    }

    /** Attachments carrying [tag], anywhere in the library. */
    suspend fun searchAttachments(tag: String, groupId: String?): List<ItemResponse> =
        pages("${library(groupId)}/items", listOf("itemType" to "attachment", "tag" to tag)).items.map { itemOf(it) }

    /** Which of [keys] the library still holds (trashed items count as gone). */
    suspend fun heldKeys(keys: List<String>, groupId: String?): HeldKeys {
        val held = mutableSetOf<String>()
        var nearer = false
        // The API takes at most 50 keys per itemKey filter.
        for (batch in keys.distinct().chunked(50)) {
            // Each batch is one request: 120 keys, after duplicates are removed, make batches of
            // 50, 50 and 20.
            val (reply, relayed) = read(
                "${library(groupId)}/items",
                listOf("itemKey" to batch.joinToString(","), "format" to "versions"),
            )
            nearer = nearer || relayed
            // With format=versions the body is an object keyed by item key, so its keys are
            // exactly the held items; a requested key missing from it is not held.
            held += decodeObject("items", reply.body).keys().asSequence()
        }
        return HeldKeys(held, nearer)
    }

    /** One page of the library's annotation items, with the listing's total. */
    suspend fun annotationPage(groupId: String?, start: Int, limit: Int): AnnotationPage {
        val path = "${library(groupId)}/items"
        // A single request with the caller's start and limit; unlike the listings above, it
        // neither pages nor uses the relay.
        val reply = transport.request(
            "GET", path,
            listOf("itemType" to "annotation", "start" to start.toString(), "limit" to limit.toString()),
        )
        val items = decodeArray(path, reply.body).map { itemOf(it) }
        // Without Total-Results the total is start plus the rows returned; for example, start 200
        // with 37 rows gives 237.
        return AnnotationPage(items, reply.totalResults ?: (start + items.size))
    }

    /** Every annotation item changed after library version [since] (null = all). */
    suspend fun libraryAnnotations(since: Int?, groupId: String?): List<JSONObject> {
        // since is sent only when given, so null lists every annotation in the library.
        val query = listOf("itemType" to "annotation") + (since?.let { listOf("since" to it.toString()) } ?: emptyList())
        return pages("${library(groupId)}/items", query).items
    }

    /** Keys of items deleted since library version [since]. */
    suspend fun deletedItemKeys(since: Int, groupId: String?): List<String> {
        // Deletions come from the /deleted endpoint, whose items array is read as a list of key
        // strings.
        val deleted = getObject("${library(groupId)}/deleted", listOf("since" to since.toString()))
        // A reply without an items array yields an empty list.
        val items = deleted.optJSONArray("items") ?: return emptyList()
        // Empty entries are dropped.
        return (0 until items.length()).mapNotNull { items.optString(it).ifEmpty { null } }
    }

    /** Has the attachment's file changed after [mdate] (epoch ms)? Unknown counts as changed. */
    suspend fun attachmentChangedSince(fileId: String, mdate: Long?): AttachmentChange {
        // Always read from My Library, since no group id is passed.
        val item = fetchItem(fileId, null)
        val mtime = item.mtime
        // Example: mdate 1000 with mtime 2000 counts as changed; mtime 1000 or 900 does not; a
        // null on either side counts as changed.
        return AttachmentChange(changed = mdate == null || mtime == null || mtime > mdate, mtime = mtime)
    }

    // ---- Library listing ---------------------------------------------------------

    /**
     * The library's papers: regular top-level items (and standalone PDFs), each with its
     * front PDF, plus collection memberships and the library version the listing started at.
     * With [modifiedSince] only items changed after that library version are listed.
     */
    suspend fun documents(groupId: String? = null, modifiedSince: Int? = null): Listing {
        val query = modifiedSince?.let { listOf("since" to it.toString()) } ?: emptyList()
        // All items, children included, are read so that listingOf can attach each paper's PDFs.
        val paged = pages("${library(groupId)}/items", query)
        // A listing without a version header reports library version 0.
        return listingOf(paged.items.map { itemOf(it) }, groupId, paged.libraryVersion ?: 0)
    }

    /** The papers in the library's trash. */
    suspend fun trashedDocuments(groupId: String? = null): List<RemoteDocument> {
        // Trash items go through the same grouping into paper rows, and only the documents are
        // kept.
        val paged = pages("${library(groupId)}/items/trash")
        return listingOf(paged.items.map { itemOf(it) }, groupId, paged.libraryVersion ?: 0).documents
    }

    /** A read-only count of the library's parts; a count that fails stays unknown. */
    suspend fun census(groupId: String?): LibraryCensus {
        val lib = library(groupId)
        // Cancellation is rethrown so the coroutine still stops; any other failure leaves just
        // that figure null while the rest are still counted.
        suspend fun known(block: suspend () -> Int?): Int? =
            try { block() } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) { null }
        // Each figure is its own request. Trashed collections are counted by paging through every
        // collection, trash included, and counting those marked deleted.
        return LibraryCensus(
            topLevelItems = known { count("$lib/items/top") },
            standaloneNotes = known { count("$lib/items/top", listOf("itemType" to "note")) },
            standaloneAttachments = known { count("$lib/items/top", listOf("itemType" to "attachment")) },
            collections = known { count("$lib/collections") },
            trashedCollections = known { collectionsWithTrash(groupId).count { it.deleted } },
            trashedItems = known { count("$lib/items/trash") },
        )
    }

    // ---- Collections and groups ------------------------------------------------------

    suspend fun folders(groupId: String? = null): List<RemoteFolder> =
        pages("${library(groupId)}/collections").items.map { folderOf(it) }

    /** Collections including those in the trash (marked [RemoteFolder.deleted]). */
    suspend fun collectionsWithTrash(groupId: String?): List<RemoteFolder> =
        pages("${library(groupId)}/collections", listOf("includeTrashed" to "1")).items.map { folderOf(it) }

    /**
     * Parsed by folderOf, so a top-level collection comes back with a null parentId.
     */
    suspend fun fetchCollection(key: String, groupId: String?): RemoteFolder =
        folderOf(getObject("${library(groupId)}/collections/$key"))

    suspend fun createFolder(name: String, parentId: String?, groupId: String?): RemoteFolder {
        val body = JSONObject().put("name", name)
        // parentCollection is left out for a top-level collection.
        if (parentId != null) body.put("parentCollection", parentId)
        // Only one object is posted, so the first result is that object; a rejected write has
        // already thrown inside write.
        val written = write("${library(groupId)}/collections", listOf(body)).first()
        // The folder is built from the request plus the returned key and version, not read back; a
        // missing version becomes 0.
        return RemoteFolder(
            id = written.key ?: throw ZoteroDecodingException("Zotero returned no key for the collection"),
            name = name,
            parentId = parentId,
            version = written.version ?: 0,
        )
    }

    /** The account's groups, from `/users/{id}/groups`. */
    suspend fun groups(): List<RemoteGroup> =
        pages("/users/$userId/groups").items.map { g ->
            RemoteGroup(
                id = g.opt("id")?.toString() ?: g.optJSONObject("data")?.opt("id")?.toString().orEmpty(),
                name = g.optJSONObject("data")?.optString("name")?.ifEmpty { null } ?: "(group)",
            )
        }

    /**
     * Adding a collection the item is already in changes nothing, so editCollections sends no
     * request.
     */
    suspend fun addToCollection(documentId: String, folderId: String, groupId: String?) =
        editCollections(documentId, groupId) { it + folderId }

    /**
     * Same as addToCollection, with the folder argument first.
     */
    suspend fun addDocumentToFolder(folderId: String, documentId: String, groupId: String?) =
        addToCollection(documentId, folderId, groupId)

    /**
     * Removing a collection the item is not in likewise sends nothing.
     */
    suspend fun removeFromCollection(documentId: String, folderId: String, groupId: String?) =
        editCollections(documentId, groupId) { it - folderId }

    suspend fun removeDocumentFromFolder(folderId: String, documentId: String, groupId: String?) =
        removeFromCollection(documentId, folderId, groupId)

    /** Rewrites an item's collection list at the version just read. */
    private suspend fun editCollections(key: String, groupId: String?, edit: (Set<String>) -> Set<String>) {
        // The item is read fresh, so its version and its collection list are both current.
        val item = fetchItem(key, groupId)
        val current = item.collections.toSet()
        val next = edit(current)
        // An edit that leaves the set equal skips the PATCH and its version check.
        if (next == current) return
        // The whole list is replaced, in the set's iteration order. A change to the item after the
        // read makes this PATCH fail with ZoteroConflictException.
        patchItem(key, JSONObject().put("collections", JSONArray(next.toList())), item.version, groupId)
    }

    // ---- Item writes -------------------------------------------------------------------

    /** Written object of a POST: its key and version, or the failure it reported. */
    private class Written(val key: String?, val version: Int?, val data: JSONObject?)

    /**
     * POST new objects (items or collections) with a write token. A failed object throws
     * with the code Zotero gave it.
     */
    private suspend fun write(path: String, objects: List<JSONObject>): List<Written> {
        val body = JSONArray(objects).toString().toRequestBody(JSON)
        /**
         * A fresh write token for each call: a random UUID with its dashes removed, 32 hex
         * characters.
         */
        val token = UUID.randomUUID().toString().replace("-", "")
        val reply = transport.request("POST", path, body = body, headers = mapOf("Zotero-Write-Token" to token))
        val json = decodeObject(path, reply.body)
        val failed = json.optJSONObject("failed")
        /**
         * Any failed object fails the whole call, reported through the first entry in failed;
         * objects of the same batch that did succeed are not returned to the caller.
         */
        if (failed != null && failed.length() > 0) {
            val first = failed.optJSONObject(failed.keys().next())
            // A failure without a code is treated as 400.
            val code = first?.optInt("code", 400) ?: 400
            // trimEnd drops the trailing separator when the message is empty, so "POST
            // /users/1/items: " becomes "POST /users/1/items".
            val message = "POST $path: ${first?.optString("message").orEmpty()}".trimEnd(':', ' ')
            // A 412 for a single object becomes the conflict type, carrying the reply's library
            // version; any other code becomes ZoteroApiException.
            throw if (code == 412) ZoteroConflictException(message, reply.libraryVersion) else ZoteroApiException(code, message)
        }
        /**
         * The reply may name keys in successful (full objects), success (keys only) or unchanged,
         * each keyed by the object's position as a string.
         */
        val successful = json.optJSONObject("successful")
        val success = json.optJSONObject("success")
        val unchanged = json.optJSONObject("unchanged")
        /**
         * Results follow the input order: object i is looked up under "i" in each map.
         */
        return objects.indices.map { i ->
            val index = i.toString()
            val obj = successful?.optJSONObject(index)
            // The key comes from successful first, then from success, then from unchanged; it is
            // null when none of them names it.
            val key = obj?.optString("key")?.ifEmpty { null }
                ?: success?.optString(index)?.ifEmpty { null }
                ?: unchanged?.optString(index)?.ifEmpty { null }
            // An entry in successful supplies its own version, or 0 if it has none; otherwise the
            // reply's library version is used.
            Written(key, obj?.optInt("version", 0) ?: reply.libraryVersion, obj?.optJSONObject("data"))
        }
    }

    /** Creates items and returns their keys, in order. */
    suspend fun createItems(items: List<JSONObject>, groupId: String?): List<String> =
        items.chunked(50).flatMap { batch -> write("${library(groupId)}/items", batch).mapNotNull { it.key } }

    /** PATCH [patch] into an item at [version]; returns the version Zotero answers with. */
    suspend fun patchItem(key: String, patch: JSONObject, version: Int, groupId: String?): Int {
        // If-Unmodified-Since-Version makes Zotero refuse the PATCH when the item has changed
        // after the given version.
        val reply = transport.request(
            "PATCH", "${library(groupId)}/items/$key",
            body = patch.toString().toRequestBody(JSON),
            headers = mapOf("If-Unmodified-Since-Version" to version.toString()),
        )
        // Falls back to the given version when the reply carries no Last-Modified-Version header.
        return reply.libraryVersion ?: version
    }

    /** DELETE an item at [version]. */
    suspend fun deleteItem(key: String, version: Int, groupId: String?) {
        // Same version guard as patchItem; the reply body is not read.
        transport.request(
            "DELETE", "${library(groupId)}/items/$key",
            headers = mapOf("If-Unmodified-Since-Version" to version.toString()),
        )
    }

    /** Deletes an item for good (not to the trash), at its current version; a missing item is fine. */
    suspend fun deleteItemPermanently(key: String, groupId: String?) {
        try {
            // The version is read just before deleting; a not-found from either the read or the
            // delete ends quietly.
            deleteItem(key, fetchItem(key, groupId).version, groupId)
        } catch (_: ZoteroNotFoundException) {
            // Already gone.
        }
    }

    /** Sends a paper to the Zotero trash. */
    suspend fun moveToTrash(documentId: String, groupId: String?) {
        // Read first for the version that the trash PATCH must carry.
        val item = fetchItem(documentId, groupId)
        // Trashing is a PATCH that sets deleted to 1, not a DELETE; deleteItem is the call that
        // removes an item outright.
        patchItem(documentId, JSONObject().put("deleted", 1), item.version, groupId)
    }

    /** Writes a paper's title, authors (one name line each) and year. */
    suspend fun updateDocumentMetadata(
        key: String,
        title: String,
        authorNames: List<String>,
        year: Int?,
        groupId: String?,
    ) {
        val item = fetchItem(key, groupId)
        // The title is always written, even when it is unchanged.
        val patch = JSONObject().put("title", title)
        // Names are trimmed and blank ones are dropped; for example, [" Ann Lee ", ""] leaves
        // ["Ann Lee"].
        val names = authorNames.map { it.trim() }.filter { it.isNotEmpty() }
        // With no names left the creators field is not sent, so the item keeps its current
        // creators rather than losing them.
        if (names.isNotEmpty()) patch.put("creators", creatorsOf(names))
        // The date becomes the bare year, replacing any fuller date; a null year leaves the date
        // alone.
        if (year != null) patch.put("date", year.toString())
        patchItem(key, patch, item.version, groupId)
    }

    // ---- Notes -----------------------------------------------------------------------------

    /** Creates a note, a child of [parent] when given; returns its key. */
    suspend fun createNote(html: String, parent: String?, groupId: String?): String {
        val body = JSONObject().put("itemType", "note").put("note", html).put("tags", JSONArray())
        // Without a parent the note stands alone in the library.
        if (parent != null) body.put("parentItem", parent)
        return write("${library(groupId)}/items", listOf(body)).first().key
            ?: throw ZoteroDecodingException("Zotero returned no key for the note")
    }

    /** Replaces a note's HTML at its current version. */
    suspend fun updateNote(key: String, html: String, groupId: String?) {
        val item = fetchItem(key, groupId)
        // Sent at the version just read, so an edit that lands in between is refused rather than
        // overwritten.
        patchItem(key, JSONObject().put("note", html), item.version, groupId)
    }

    /** A note of My Library as (version, html), or null when it is gone. */
    suspend fun myLibraryNote(key: String): Pair<Int, String>? {
        // Only a not-found counts as gone; any other failure propagates.
        val item = try {
            fetchItem(key, null)
        } catch (_: ZoteroNotFoundException) {
            return null
        }
        // A trashed note counts as gone.
        if (item.data.optInt("deleted", 0) != 0 || item.data.optBoolean("deleted", false)) return null
        // The version returned is the item's own, ready for a later replaceMyLibraryNote.
        return item.version to item.data.optString("note")
    }

    /** Creates a standalone note in My Library; returns (key, version). */
    suspend fun createStandaloneNote(html: String): Pair<String, Int> {
        val written = write(
            "${library(null)}/items",
            listOf(JSONObject().put("itemType", "note").put("note", html).put("tags", JSONArray())),
        ).first()
        val key = written.key ?: throw ZoteroDecodingException("Zotero returned no key for the note")
        // A reply without a version gives 0.
        return key to (written.version ?: 0)
    }

    /** Replaces a My Library note at [version]; returns the new version. */
    suspend fun replaceMyLibraryNote(key: String, html: String, version: Int): Int =
        patchItem(key, JSONObject().put("note", html), version, null)

    // ---- Settings ------------------------------------------------------------------------

    /** The account's synced settings (`/users/{id}/settings`). */
    suspend fun settings(): Map<String, Setting> {
        // Settings come only from the user library, read through getObject rather than the relay.
        val json = getObject("/users/$userId/settings")
        return json.keys().asSequence().associateWith { name ->
            val entry = json.optJSONObject(name)
            // A JSON null value becomes a Kotlin null and a missing version becomes 0; a
            // non-object entry gives a setting with a null value and version 0.
            Setting(entry?.opt("value")?.takeUnless { it == JSONObject.NULL }, entry?.optInt("version", 0) ?: 0)
        }
    }

    /** Writes one setting at [version] (0 for a new one); returns the version it got. */
    suspend fun putSetting(key: String, value: Int, version: Int): Int {
        // The value is written as a JSON number, and the setting key goes straight into the path.
        val reply = transport.request(
            "PUT", "/users/$userId/settings/$key",
            body = JSONObject().put("value", value).toString().toRequestBody(JSON),
            headers = mapOf("If-Unmodified-Since-Version" to version.toString()),
        )
        // Falls back to the version passed in when no Last-Modified-Version comes back.
        return reply.libraryVersion ?: version
    }

    // ---- Files -------------------------------------------------------------------------------

    /** Downloads an attachment's stored file to [destination]. */
    suspend fun downloadFile(fileId: String, destination: File, groupId: String? = null) {
        // Group libraries are addressed by groupId; the default null means My Library.
        ZoteroFileTransfer.download(transport, "${library(groupId)}/items/$fileId/file", destination)
    }

    /** An attachment's stored file, in memory. */
    suspend fun downloadFileBytes(itemKey: String, groupId: String?): ByteArray =
        ZoteroFileTransfer.downloadBytes(transport, "${library(groupId)}/items/$itemKey/file")

    /**
     * Uploads [data] as the attachment's file (authorize, storage, register); [oldMd5] guards
     * the file it replaces. Returns the uploaded md5.
     */
    suspend fun uploadItemFile(
        itemKey: String,
        filename: String,
        contentType: String,
        data: ByteArray,
        oldMd5: String?,
        groupId: String?,
    ): String = ZoteroFileTransfer.upload(
        transport, "${library(groupId)}/items/$itemKey/file", filename, contentType, data, normalizedMd5(oldMd5),
    )

    /** A sidecar file's bytes and the source that served them. */
    suspend fun downloadSidecarBytes(
        itemKey: String,
        filename: String?,
        md5: String?,
        groupId: String?,
        remembered: FileSource?,
    ): SidecarDownload = SidecarDownload(downloadFileBytes(itemKey, groupId), FileSource.ZFS)

    /** Uploads a sidecar file into Zotero storage; returns its md5 and the source that took it. */
    suspend fun uploadSidecarFile(
        itemKey: String,
        filename: String,
        contentType: String,
        data: ByteArray,
        oldMd5: String?,
        groupId: String?,
    ): SidecarUpload = SidecarUpload(uploadItemFile(itemKey, filename, contentType, data, oldMd5, groupId), FileSource.ZFS)

    /**
     * Creates the parent item from [metadata], its PDF attachment, and stores the file: in the
     * user's WebDAV folder when WebDAV is the chosen transfer, else in Zotero storage. Each key
     * is reported once created and each stage before it runs.
     */
    suspend fun createPdfItem(
        filename: String,
        file: File,
        metadata: PdfAddMetadata,
        dateModifiedMs: Long? = null,
        onItemCreated: ((String) -> Unit)? = null,
        onAttachmentCreated: ((String) -> Unit)? = null,
        onStage: ((String) -> Unit)? = null,
    ): CreatedItem {
        // Fixed to null, so new PDFs always go into My Library.
        val groupId: String? = null
        val lib = library(groupId)
        // Each stage is reported before its step runs, so a failure can be tied to the last stage
        // reported.
        onStage?.invoke(PdfAddStage.CREATE_ITEM.wire)
        val parent = metadata.itemJson()
        // The parent goes first because the attachment needs its key as parentItem.
        val itemKey = write("$lib/items", listOf(parent)).first().key
            ?: throw ZoteroDecodingException("Zotero returned no key for the item")
        // Reported at once, so a caller still learns the key when a later step throws.
        onItemCreated?.invoke(itemKey)

        onStage?.invoke(PdfAddStage.CREATE_ATTACHMENT.wire)
        // An imported_file child carrying the final filename; the file itself is stored
        // afterwards.
        val attachment = JSONObject()
            .put("itemType", "attachment")
            .put("parentItem", itemKey)
            .put("linkMode", "imported_file")
            .put("title", "Full Text PDF")
            .put("contentType", PDF)
            .put("filename", filename)
            .put("tags", JSONArray())
        val attachmentKey = write("$lib/items", listOf(attachment)).first().key
            ?: throw ZoteroDecodingException("Zotero returned no key for the attachment")
        onAttachmentCreated?.invoke(attachmentKey)

        // A caller-given mtime wins; otherwise the file's own modification time is used, which is
        // 0 when it cannot be read.
        val mtime = dateModifiedMs ?: file.lastModified()
        // A WebDAV account chosen for upload for this user and library receives the file; null
        // means Zotero storage.
        val webDav = WebDavAccounts.forUpload(appContext, userId, groupId)
        val md5: String
        val source: FileSource
        if (webDav != null) {
            onStage?.invoke(PdfAddStage.WEBDAV_UPLOAD.wire)
            val stored = webDav.upload(attachmentKey, file, filename, mtime)
            // A WebDAV file is described by the attachment's md5 and mtime.
            val version = fetchItem(attachmentKey, groupId).version
            // The PATCH records the md5 and mtime the WebDAV upload reported; the returned item
            // carries the local mtime computed above.
            patchItem(attachmentKey, JSONObject().put("md5", stored.md5).put("mtime", stored.mtimeMs), version, groupId)
            md5 = stored.md5
            source = FileSource.WEBDAV
        } else {
            // No old md5 guards this upload, since the attachment was just created; onStage is
            // handed to the transfer as well.
            md5 = ZoteroFileTransfer.upload(
                transport, "$lib/items/$attachmentKey/file", filename, PDF,
                ZoteroFileTransfer.Payload.Staged(file), null, onStage,
            )
            source = FileSource.ZFS
        }
        // Authors are joined with "; ", the same form documentOf gives listing rows.
        return CreatedItem(
            id = itemKey,
            title = metadata.title,
            year = metadata.year,
            authors = metadata.authorNames.joinToString("; "),
            authorNames = metadata.authorNames,
            doi = metadata.doi,
            arxiv = metadata.arxivId,
            fileId = attachmentKey,
            filehash = md5,
            groupId = groupId,
            fileMtime = mtime,
            source = source,
        )
    }

    /** [createPdfItem] under the names the add flow passes. */
    suspend fun createDocumentFromPdf(
        filename: String,
        bytes: File,
        metadata: PdfAddMetadata,
        storagePathFor: ((String) -> File)? = null,
        onCreated: ((String) -> Unit)? = null,
        onStage: ((String) -> Unit)? = null,
        onAttachmentCreated: ((String) -> Unit)? = null,
        fileNamePlusMtime: Long? = null,
    ): CreatedItem = createPdfItem(
        filename = filename,
        file = bytes,
        metadata = metadata,
        dateModifiedMs = fileNamePlusMtime,
        onItemCreated = onCreated,
        onAttachmentCreated = onAttachmentCreated,
        onStage = onStage,
    )

    /** Keeps a copy of the uploaded PDF as the attachment's cached file. */
    suspend fun adoptPdf(context: Context, created: CreatedItem, file: File) {
        // PdfDownloads decides the destination; the lambda only copies the uploaded file into it.
        PdfDownloads.adoptUploaded(this, context, created) { dest ->
            dest.parentFile?.mkdirs()
            // REPLACE_EXISTING overwrites a file already at the destination instead of failing.
            Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    // ---- Types -------------------------------------------------------------------------------

    /** A paper of the library as the list shows it, with its front PDF when it has one. */
    data class RemoteDocument(
        val id: String,
        val title: String,
        val year: Int?,
        val authors: String,
        val authorNames: List<String> = emptyList(),
        val source: String?,
        val abstractNote: String? = null,
        val url: String? = null,
        val created: String? = null,
        val lastModified: String? = null,
        val tags: List<String> = emptyList(),
        val doi: String? = null,
        val arxiv: String? = null,
        /** Key of the front PDF attachment (the item's own key for a standalone PDF). */
        val fileId: String? = null,
        /** md5 Zotero holds for the file. */
        val filehash: String? = null,
        val fileName: String? = null,
        /** Keys of the collections the paper is in. */
        val collections: List<String> = emptyList(),
        val groupId: String? = null,
        val itemType: String = "document",
        val version: Int = 0,
        val linkMode: String? = null,
        val linkedPath: String? = null,
        /** The file's modification time in epoch ms. */
        val fileMtime: Long? = null,
        /** Whether the file is in Zotero storage (the API offers an enclosure link); null unknown. */
        val inZfs: Boolean? = null,
        val citationCount: Int? = null,
        val citationSource: String? = null,
        val readStatus: String? = null,
        val citationKey: String? = null,
    ) {
        /**
         * Linked means the PDF's attachment has linkMode linked_file rather than a stored file.
         */
        val isLinkedPdf: Boolean get() = linkMode == LINKED_FILE

        /** The file name of a linked PDF, as its path names it; null for a stored file. */
        val linkedFileName: String?
            get() = if (isLinkedPdf) ZoteroClient.linkedFileName(linkedPath) ?: fileName else null

        /** A PDF attachment standing alone: its item key is its file key. */
        val isStandalonePdf: Boolean get() = fileId != null && fileId == id

        /** A stored (not linked) file, which a WebDAV library could hold. */
        val mayBeOnWebDav: Boolean get() = fileId != null && !isLinkedPdf

        /** A stored file that Zotero storage does not have: most likely kept on WebDAV. */
        val looksLikeWebDav: Boolean get() = mayBeOnWebDav && inZfs == false

        /** The attachment says outright that no file was ever stored for it. */
        fun isPdfMissingFromStorage(): Boolean =
            mayBeOnWebDav && inZfs == false && normalizedMd5(filehash) == null
    }

    /**
     * id is the collection key; parentId is null at the top level.
     */
    data class RemoteFolder(
        val id: String,
        val name: String,
        val parentId: String?,
        val version: Int = 0,
        /** In the trash. */
        val deleted: Boolean = false,
    )

    data class RemoteGroup(val id: String, val name: String)

    /** One item as the API returned it: key, version, data, and what the app reads from them. */
    data class ItemResponse(
        val key: String,
        val version: Int,
        val data: JSONObject,
        val links: JSONObject? = null,
        val meta: JSONObject? = null,
    ) {
        /**
         * Each getter reads data on demand, and empty strings come back as null.
         */
        val itemType: String get() = data.optString("itemType")
        val parentItem: String? get() = data.optString("parentItem").ifEmpty { null }
        val filename: String? get() = data.optString("filename").ifEmpty { null }
        /**
         * isNull is checked first, so a JSON null md5 reads as null instead of going through
         * optString.
         */
        val md5: String? get() = if (data.isNull("md5")) null else data.optString("md5").ifEmpty { null }
        /**
         * A missing, null, zero or negative mtime reads as null; for example, 0 and -5 both give
         * null.
         */
        val mtime: Long? get() = if (data.isNull("mtime")) null else data.optLong("mtime", 0L).takeIf { it > 0L }
        val contentType: String? get() = data.optString("contentType").ifEmpty { null }
        val linkMode: String? get() = data.optString("linkMode").ifEmpty { null }
        val path: String? get() = data.optString("path").ifEmpty { null }
        val isLinkedPdf: Boolean get() = linkMode == LINKED_FILE
        /** The API links a stored file as `enclosure`; null when the links were not read. */
        val hasEnclosure: Boolean? get() = links?.has("enclosure")
        val dateModified: String? get() = data.optString("dateModified").ifEmpty { null }
        /**
         * Tag entries without a tag string are skipped.
         */
        val tagNames: List<String>
            get() = data.optJSONArray("tags")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optString("tag")?.ifEmpty { null } }
            } ?: emptyList()
        val collections: List<String>
            get() = data.optJSONArray("collections")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
        /** Who created the item, in a group library. */
        val createdByUserId: String? get() = meta?.optJSONObject("createdByUser")?.opt("id")?.toString()
    }

    /** The children of an item, and whether the nearer Zotero answered instead of zotero.org. */
    class ChildListing(val items: List<ItemResponse>, val answeredByNearer: Boolean) {
        /**
         * A LinkedHashSet keeps the listing order.
         */
        val listedKeys: Set<String> get() = items.mapTo(LinkedHashSet()) { it.key }
    }

    class HeldKeys(val keys: Set<String>, val answeredByNearer: Boolean)

    /**
     * total comes from Total-Results, or from start plus the rows returned.
     */
    class AnnotationPage(val items: List<ItemResponse>, val total: Int)

    class AttachmentChange(val changed: Boolean, val mtime: Long?)

    class Setting(val value: Any?, val version: Int)

    class SidecarDownload(val data: ByteArray, val source: FileSource)

    class SidecarUpload(val md5: String, val source: FileSource)

    /** The library listing: papers, their PDFs, collection memberships, library version. */
    class Listing(
        val documents: List<RemoteDocument>,
        /** Paper key to its PDF attachments, front one first. */
        val pdfsByPaper: Map<String, List<ItemResponse>>,
        /** Collection key to the keys of its papers. */
        val memberships: Map<String, Set<String>>,
        val libraryVersion: Int,
    )

    /** Metadata a new PDF's parent item is created with. */
    data class PdfAddMetadata(
        val title: String,
        val authorNames: List<String> = emptyList(),
        val year: Int? = null,
        val doi: String? = null,
        val arxivId: String? = null,
        /** Where the metadata came from; null when only the filename was used. */
        val source: String? = null,
    ) {
        /** A DOI makes a journal article, an arXiv id a preprint; anything else a document. */
        val itemType: String
            get() = when {
                // A DOI wins over an arXiv id, so with both set the type is journalArticle.
                !doi.isNullOrBlank() -> "journalArticle"
                !arxivId.isNullOrBlank() -> "preprint"
                else -> "document"
            }

        /**
         * Creators come from creatorsOf; tags and collections start empty.
         */
        internal fun itemJson(): JSONObject = JSONObject()
            .put("itemType", itemType)
            .put("title", title)
            .put("creators", creatorsOf(authorNames))
            .put("tags", JSONArray())
            .put("collections", JSONArray())
            .apply {
                if (year != null) put("date", year.toString())
                if (!doi.isNullOrBlank()) put("DOI", doi)
                if (!arxivId.isNullOrBlank()) {
                    // archiveID is set only for a preprint, so an arXiv paper with a DOI gets the
                    // arXiv url but no archiveID.
                    if (itemType == "preprint") put("archiveID", "arXiv:$arxivId")
                    put("url", "https://arxiv.org/abs/$arxivId")
                }
            }
    }

    /** A just-created paper with its uploaded PDF. */
    data class CreatedItem(
        val id: String,
        val title: String,
        val year: Int?,
        val authors: String,
        val authorNames: List<String>,
        val doi: String?,
        val arxiv: String?,
        val fileId: String,
        val filehash: String?,
        val groupId: String?,
        val fileMtime: Long?,
        val source: FileSource,
    )

    /** The steps of adding a PDF, by the [wire] names the add flow records. */
    enum class PdfAddStage(val wire: String, val isWebDav: Boolean = false) {
        /**
         * The wire strings are what callers record, and of matches on them, so changing one breaks
         * the lookup of stored stages.
         */
        CREATE_ITEM("create_item"),
        CREATE_ATTACHMENT("create_attachment"),
        UPLOAD_AUTHORIZE("upload_authorize"),
        UPLOAD_STORAGE("upload_storage"),
        UPLOAD_REGISTER("upload_register"),
        WEBDAV_UPLOAD("webdav_upload", isWebDav = true),
        ;

        companion object {
            /**
             * An unknown or null wire name gives null.
             */
            fun of(wire: String?): PdfAddStage? = entries.firstOrNull { it.wire == wire }
        }
    }

    companion object {
        private val JSON = "application/json".toMediaType()
        private const val PDF = "application/pdf"
        private const val LINKED_FILE = "linked_file"
        /**
         * Lowercase only, which is why normalizedMd5 trims and lowercases before matching.
         */
        private val MD5 = Regex("^[0-9a-f]{32}$")
        /**
         * Matches the first standalone run of four digits; a date field without one gives a null
         * year.
         */
        private val YEAR = Regex("\\b(\\d{4})\\b")
        /**
         * Captures the id after abs/ or pdf/, dropping a trailing .pdf and any query or fragment;
         * for example, a path pdf/2101.00001v2.pdf gives 2101.00001v2.
         */
        private val ARXIV_URL = Regex("arxiv\\.org/(?:abs|pdf)/([^?#\\s]+?)(?:\\.pdf)?(?:[?#]|$)", RegexOption.IGNORE_CASE)
        /**
         * MULTILINE lets the arXiv: line sit on any line of extra.
         */
        private val ARXIV_EXTRA = Regex("^\\s*arXiv\\s*:\\s*(\\S+)", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
        /**
         * The same line form for Citation Key, used when the citationKey field itself is empty.
         */
        private val CITATION_KEY_EXTRA = Regex("^\\s*Citation Key\\s*:\\s*(\\S+)", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))

        fun md5Hex(data: ByteArray): String = hex(MessageDigest.getInstance("MD5").digest(data))

        fun md5Hex(file: File): String {
            val digest = MessageDigest.getInstance("MD5")
            // Read in 64 KiB chunks, so a large PDF is never held in memory whole, unlike with the
            // ByteArray overload.
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    // read returns -1 at the end of the stream.
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            return hex(digest.digest())
        }

        /**
         * Two lowercase hex digits per byte; a negative byte is formatted unsigned, so -1 gives
         * ff.
         */
        private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

        /** A file md5 as Zotero reports it: 32 hex digits, lowercased; anything else is none. */
        fun normalizedMd5(md5: String?): String? =
            md5?.trim()?.lowercase()?.takeIf { MD5.matches(it) }

        /** The synced setting Zotero keeps an attachment's last page under. */
        fun lastPageIndexSettingKey(groupId: String?, attachmentKey: String): String =
            if (groupId.isNullOrEmpty()) "lastPageIndex_u_$attachmentKey" else "lastPageIndex_g${groupId}_$attachmentKey"

        /** A readable title from a file name: no extension, separators as spaces. */
        fun titleFromFilename(name: String): String =
            name.substringAfterLast('/').substringAfterLast('\\')
                .replace(Regex("\\.pdf$", RegexOption.IGNORE_CASE), "")
                .replace('_', ' ')
                .replace(Regex("\\s+"), " ")
                .trim()
                .ifEmpty { "Untitled" }

        /** A file name Zotero storage accepts: no path or control characters, ending in .pdf. */
        fun validPdfFilename(name: String): String {
            // Keeps the last path segment and removes control characters, quote, star, colon,
            // angle brackets, question mark and bar; for example, "a/b:c.PDF" becomes "bc.PDF".
            val base = name.substringAfterLast('/').substringAfterLast('\\')
                .filter { it >= ' ' && it !in "\"*:<>?|" }
                .trim()
                .ifEmpty { "document" }
            // Any case of .pdf counts, so bc.PDF stays as it is, while "notes" becomes notes.pdf.
            return if (base.endsWith(".pdf", ignoreCase = true)) base else "$base.pdf"
        }

        /** Metadata for a PDF about to be added, resolved from its text and identifiers. */
        suspend fun resolvePdfAddMetadata(context: Context, file: File, name: String): PdfAddMetadata =
            PaperRenameApp.pdfAddMetadata(context, file, name)

        /**
         * The PDF attachments among [children] in Zotero's order of preference: stored before
         * linked, then oldest first. Links to web pages are not files.
         */
        fun pdfAttachments(children: List<ItemResponse>): List<ItemResponse> =
            children
                .filter { it.itemType == "attachment" && it.linkMode != "linked_url" }
                .filter { it.contentType == PDF || it.filename?.endsWith(".pdf", true) == true || it.path?.endsWith(".pdf", true) == true }
                .sortedWith(compareBy({ it.isLinkedPdf }, { it.data.optString("dateAdded") }))

        /** The file name of a linked file's path (`attachments:` relative or absolute). */
        fun linkedFileName(path: String?): String? =
            path?.removePrefix("attachments:")?.substringAfterLast('/')?.substringAfterLast('\\')?.trim()?.ifEmpty { null }

        /**
         * Key and version are read from the top level, falling back to those inside data; a
         * missing data object becomes empty.
         */
        internal fun itemOf(json: JSONObject): ItemResponse = ItemResponse(
            key = json.optString("key").ifEmpty { json.optJSONObject("data")?.optString("key").orEmpty() },
            version = json.optInt("version", json.optJSONObject("data")?.optInt("version", 0) ?: 0),
            data = json.optJSONObject("data") ?: JSONObject(),
            links = json.optJSONObject("links"),
            meta = json.optJSONObject("meta"),
        )

        internal fun folderOf(json: JSONObject): RemoteFolder {
            val data = json.optJSONObject("data") ?: JSONObject()
            // parentCollection is false for a top-level collection.
            val parent = data.opt("parentCollection") as? String
            // The name falls back to (untitled); deleted is accepted as true or as a nonzero
            // number.
            return RemoteFolder(
                id = json.optString("key").ifEmpty { data.optString("key") },
                name = data.optString("name").ifEmpty { "(untitled)" },
                parentId = parent?.ifEmpty { null },
                version = json.optInt("version", data.optInt("version", 0)),
                deleted = data.optBoolean("deleted", false) || data.optInt("deleted", 0) != 0,
            )
        }

        /** Name lines to Zotero creators: "First Last" splits at the last space; "A B, C D" are two. */
        internal fun creatorsOf(names: List<String>): JSONArray = JSONArray().apply {
            // Each line is first split on commas and semicolons, so "Ann Lee, Bo Chen" gives two
            // creators.
            for (line in names.flatMap { it.split(',', ';') }.map { it.trim() }.filter { it.isNotEmpty() }) {
                // Splits on runs of whitespace, so "Jean Paul Sartre" gives firstName "Jean Paul"
                // and lastName "Sartre".
                val parts = line.split(Regex("\\s+"))
                // A single word goes into the one-field name form instead.
                put(
                    if (parts.size == 1) JSONObject().put("creatorType", "author").put("name", line)
                    else JSONObject().put("creatorType", "author")
                        .put("firstName", parts.dropLast(1).joinToString(" "))
                        .put("lastName", parts.last()),
                )
            }
        }

        private fun authorNamesOf(data: JSONObject): List<String> {
            val creators = data.optJSONArray("creators") ?: return emptyList()
            val all = (0 until creators.length()).mapNotNull { creators.optJSONObject(it) }
            // Authors when there are any, else every creator (editors of an edited book).
            val authors = all.filter { it.optString("creatorType") == "author" }.ifEmpty { all }
            // A one-field name is used as it stands; otherwise first and last names are joined,
            // skipping blank parts, and names left blank are dropped.
            return authors.map { c ->
                c.optString("name").ifEmpty {
                    listOf(c.optString("firstName"), c.optString("lastName")).filter { it.isNotBlank() }.joinToString(" ")
                }
            }.filter { it.isNotBlank() }
        }

        /**
         * Sources are tried in the order extra, archiveID, url, DOI; the first one found wins and
         * is lowercased.
         */
        private fun arxivOf(data: JSONObject): String? {
            ARXIV_EXTRA.find(data.optString("extra"))?.let { return it.groupValues[1].lowercase() }
            // substring(6) removes the six characters of the arXiv: prefix, which is matched
            // case-insensitively.
            data.optString("archiveID").takeIf { it.startsWith("arXiv:", true) }?.let { return it.substring(6).trim().lowercase() }
            ARXIV_URL.find(data.optString("url"))?.let { return it.groupValues[1].lowercase() }
            // An arXiv DOI carries the id after its prefix; for example, 10.48550/arxiv.2101.00001
            // gives 2101.00001.
            data.optString("DOI").lowercase().takeIf { it.startsWith("10.48550/arxiv.") }?.let { return it.removePrefix("10.48550/arxiv.") }
            return null
        }

        /** The paper row of a regular item, with [pdf] as its front file. */
        internal fun documentOf(item: ItemResponse, pdf: ItemResponse?, groupId: String?): RemoteDocument {
            val d = item.data
            val names = authorNamesOf(d)
            // The title falls back to the PDF's filename, then to (no title). source is the first
            // non-blank venue field in the listed order, doi is trimmed and lowercased, and
            // citationKey comes from its own field, else from a Citation Key line in extra.
            return RemoteDocument(
                id = item.key,
                title = d.optString("title").trim().ifEmpty { pdf?.filename ?: "(no title)" },
                year = YEAR.find(d.optString("date"))?.groupValues?.get(1)?.toIntOrNull(),
                authors = names.joinToString("; "),
                authorNames = names,
                source = listOf("publicationTitle", "proceedingsTitle", "bookTitle", "websiteTitle", "publisher")
                    .firstNotNullOfOrNull { d.optString(it).trim().ifEmpty { null } },
                abstractNote = d.optString("abstractNote").ifEmpty { null },
                url = d.optString("url").ifEmpty { null },
                created = d.optString("dateAdded").ifEmpty { null },
                lastModified = d.optString("dateModified").ifEmpty { null },
                tags = item.tagNames,
                doi = d.optString("DOI").trim().lowercase().ifEmpty { null },
                arxiv = arxivOf(d),
                fileId = pdf?.key,
                filehash = pdf?.md5,
                fileName = pdf?.filename ?: pdf?.let { linkedFileName(it.path) },
                collections = item.collections,
                groupId = groupId,
                itemType = d.optString("itemType").ifEmpty { "document" },
                version = item.version,
                linkMode = pdf?.linkMode,
                linkedPath = pdf?.path?.takeIf { pdf.isLinkedPdf },
                fileMtime = pdf?.mtime,
                inZfs = pdf?.hasEnclosure,
                citationKey = d.optString("citationKey").trim().ifEmpty { null }
                    ?: CITATION_KEY_EXTRA.find(d.optString("extra"))?.groupValues?.get(1),
            )
        }

        /** Builds the listing from every item of a library read: papers, their PDFs, memberships. */
        internal fun listingOf(items: List<ItemResponse>, groupId: String?, libraryVersion: Int): Listing {
            // Children are grouped by parent key, so each top-level item finds its attachments
            // without another pass.
            val children = items.filter { it.parentItem != null }.groupBy { it.parentItem!! }
            val pdfsByPaper = LinkedHashMap<String, List<ItemResponse>>()
            val documents = mutableListOf<RemoteDocument>()
            val memberships = LinkedHashMap<String, MutableSet<String>>()
            for (item in items) {
                // Child items never become rows themselves; they appear only as PDFs of their
                // parent.
                if (item.parentItem != null) continue
                // continue in a when branch skips to the next item, so top-level notes and
                // annotations never become rows.
                val pdfs = when (item.itemType) {
                    "note", "annotation" -> continue
                    // A standalone PDF is its own paper and its own file.
                    "attachment" -> pdfAttachments(listOf(item))
                    else -> pdfAttachments(children[item.key].orEmpty())
                }
                // Loose attachments other than PDFs are not papers.
                if (item.itemType == "attachment" && pdfs.isEmpty()) continue
                // Only papers with at least one PDF get a pdfsByPaper entry, in pdfAttachments
                // order.
                if (pdfs.isNotEmpty()) pdfsByPaper[item.key] = pdfs
                // documentOf receives the front PDF, or null for a paper without one.
                documents += documentOf(item, pdfs.firstOrNull(), groupId)
                // Memberships come only from top-level rows, so each paper is listed under every
                // collection it names.
                for (collection in item.collections) memberships.getOrPut(collection) { LinkedHashSet() } += item.key
            }
            return Listing(documents, pdfsByPaper, memberships, libraryVersion)
        }

        /**
         * Non-object entries are skipped, and a JSONException is rethrown as
         * ZoteroDecodingException prefixed with the path.
         */
        private fun decodeArray(path: String, body: String): List<JSONObject> = try {
            val array = JSONArray(body)
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        } catch (e: org.json.JSONException) {
            throw ZoteroDecodingException("$path: ${e.message}")
        }

        /**
         * The same wrapping applies to an object body.
         */
        private fun decodeObject(path: String, body: String): JSONObject = try {
            JSONObject(body)
        } catch (e: org.json.JSONException) {
            throw ZoteroDecodingException("$path: ${e.message}")
        }
    }
}

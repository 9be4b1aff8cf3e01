/*
 * Serves the Zotero web API, its consent page, the OAuth proxy and file storage from in-memory
 * libraries, with every public call behind one lock. It keeps the API's version, precondition,
 * write-token and paging rules but checks far less than Zotero: item fields are not validated
 * against their type, most query options are ignored, and every key gets full access.
 */
package com.bradania.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the Zotero web API v3 (`https://api.zotero.org`, here under `/zotero`), the
 * OAuth consent page (`https://www.zotero.org/oauth/authorize`, here
 * `/zotero-web/oauth/authorize`), the app's OAuth token proxy (`/api/zotero/request-token`,
 * `/api/zotero/access-token`) and the file storage uploads and downloads go to
 * (`/zotero-storage/…`).
 *
 * Keeps in memory a user library per account (the first, [USERNAME], is [USER_ID]; the consent page
 * asks whom to sign in as, field `user`, and makes a new account with its own library for a new name)
 * and one group library ([GROUP_ID], the first account's), each with its version counter, items,
 * collections, the log of deleted keys, stored files and the user's settings, plus the API keys it
 * knows ([apiKey] from the start, and one per OAuth sign-in).
 * Writes follow the API's rules: every write raises the library version (`Last-Modified-Version`),
 * `If-Unmodified-Since-Version` answers 412 when the object or library moved on, a
 * `Zotero-Write-Token` is good once, multi-object POSTs answer `successful`/`success`/`unchanged`/
 * `failed` by index; listings page with `start`/`limit` and `Total-Results`; file uploads go
 * through authorisation, storage POST and registration, guarded by `If-Match`/`If-None-Match`.
 */
class ZoteroStandIn {
    private val random = SecureRandom()

    /** A key that reads and writes the user's library and the group; a test passes it to sign in. */
    val apiKey: String = newKey()

    private val keys = LinkedHashMap<String, String>().apply { put(apiKey, USER_ID) }
    private val libraries = linkedMapOf(
        "users/$USER_ID" to Library("user", USER_ID, USERNAME),
        "groups/$GROUP_ID" to Library("group", GROUP_ID, GROUP_NAME),
    )
    private val users = linkedMapOf(USERNAME to USER_ID)
    private val writeTokens = HashSet<String>()
    private val requestTokens = HashMap<String, RequestToken>()
    private val uploads = HashMap<String, Upload>()
    private val downloads = HashMap<String, Pair<Library, String>>()

    private class Obj(val key: String, var version: Int, var data: JSONObject)

    private class StoredFile(val bytes: ByteArray, val md5: String, val filename: String, val mtime: Long, val contentType: String)

    private class Library(val type: String, val id: String, val name: String) {
        var version = 0
        val items = LinkedHashMap<String, Obj>()
        val collections = LinkedHashMap<String, Obj>()
        val deletedItems = LinkedHashMap<String, Int>()
        val deletedCollections = LinkedHashMap<String, Int>()
        val deletedSettings = LinkedHashMap<String, Int>()
        val files = HashMap<String, StoredFile>()
        val settings = LinkedHashMap<String, Obj>()
        val path get() = if (type == "user") "users/$id" else "groups/$id"
    }

    private class RequestToken(val secret: String, var verifier: String? = null, var userId: String = USER_ID)

    private class Upload(
        val library: Library, val itemKey: String, val md5: String, val filename: String,
        val mtime: Long, val contentType: String, var bytes: ByteArray? = null,
    )

    // ---- Test-side calls ------------------------------------------------------------------------

    /** A library's current version (`null` group = the user's library). */
    @Synchronized
    fun libraryVersion(groupId: String? = null): Int = library(groupId).version

    /** A copy of an item's data, or null. */
    @Synchronized
    fun item(key: String, groupId: String? = null): JSONObject? = library(groupId).items[key]?.data?.let { JSONObject(it.toString()) }

    /** The bytes stored for an attachment, or null. */
    @Synchronized
    fun fileBytes(key: String, groupId: String? = null): ByteArray? = library(groupId).files[key]?.bytes

    /** Stores [bytes] as an attachment's file, as another client's upload would. */
    @Synchronized
    fun storeFile(key: String, bytes: ByteArray, filename: String, groupId: String? = null) {
        val library = library(groupId)
        val item = library.items[key] ?: throw IllegalArgumentException("no item $key")
        val contentType = item.data.optString("contentType").ifEmpty { "application/octet-stream" }
        val mtime = System.currentTimeMillis()
        library.files[key] = StoredFile(bytes, md5(bytes), filename, mtime, contentType)
        item.data.put("md5", md5(bytes)).put("filename", filename).put("mtime", mtime)
        stampWrite(item, ++library.version, creating = false)
    }

    /** Raises the library version as another client's write would, so the app's next write meets a 412. */
    @Synchronized
    fun bumpVersion(groupId: String? = null): Int = ++library(groupId).version

    /** The user id of the account named [name], made with an empty library on first use. */
    private fun userNamed(name: String): String = users.getOrPut(name) {
        (USER_ID.toLong() + users.size).toString().also { libraries["users/$it"] = Library("user", it, name) }
    }

    private fun usernameOf(userId: String) = users.entries.first { it.value == userId }.key

    private fun library(groupId: String?) = libraries[if (groupId == null) "users/$USER_ID" else "groups/$groupId"]
        ?: throw IllegalArgumentException("no library $groupId")

    // ---- Consent page and token proxy ----------------------------------------------------------

    /** The consent page: approves at once and sends the browser to the app's callback. */
    @Synchronized
    fun web(call: Call, path: String) {
        if (path != "/oauth/authorize" || call.method != "GET") throw Refusal(404, "no such page\n")
        val token = call.param("oauth_token") ?: throw Refusal(400, "oauth_token missing\n")
        val request = requestTokens[token] ?: throw Refusal(400, "unknown or used request token\n")
        val user = call.param("user")?.trim()?.ifEmpty { null } ?: return call.signInForm("Zotero", USERNAME)
        val verifier = newKey().take(20)
        request.verifier = verifier
        request.userId = userNamed(user)
        call.redirect(302, "$CALLBACK?oauth_token=${Call.enc(token)}&oauth_verifier=${Call.enc(verifier)}")
    }

    /** The app's OAuth 1.0a proxy: request token, then access token (the API key) for a verifier. */
    @Synchronized
    fun proxy(call: Call, path: String) {
        if (call.method != "POST") throw Refusal(405, "POST only\n")
        when (path) {
            "/request-token" -> {
                val token = newKey().take(20)
                val secret = newKey().take(20)
                requestTokens[token] = RequestToken(secret)
                call.text(200, FORM, "oauth_token=$token&oauth_token_secret=$secret&oauth_callback_confirmed=true".toByteArray())
            }
            "/access-token" -> {
                val form = call.form
                val token = form["oauth_token"].orEmpty()
                val request = requestTokens[token]
                if (request == null || request.secret != form["oauth_token_secret"] ||
                    request.verifier == null || request.verifier != form["oauth_verifier"]
                ) {
                    throw Refusal(401, "Invalid OAuth verifier or token\n")
                }
                requestTokens.remove(token)
                val key = newKey()
                keys[key] = request.userId
                call.text(
                    200, FORM,
                    "oauth_token=$key&oauth_token_secret=$key&userID=${request.userId}&username=${Call.enc(usernameOf(request.userId))}".toByteArray(),
                )
            }
            else -> throw Refusal(404, "no such proxy step\n")
        }
    }

    // ---- Storage --------------------------------------------------------------------------------

    @Synchronized
    fun storage(call: Call, path: String) {
        when {
            path == "/upload" && call.method == "POST" -> {
                val (fields, file) = multipart(call)
                val upload = uploads[fields["key"].orEmpty()] ?: throw Refusal(400, "unknown upload key\n")
                if (md5(file) != upload.md5) throw Refusal(400, "BadDigest: the file does not match the authorised md5\n")
                upload.bytes = file
                call.empty(201)
            }
            path.startsWith("/files/") && (call.method == "GET" || call.method == "HEAD") -> {
                val (library, key) = downloads[path.removePrefix("/files/")] ?: throw Refusal(404, "no such file\n")
                val file = library.files[key] ?: throw Refusal(404, "no such file\n")
                call.text(200, file.contentType, file.bytes)
            }
            else -> throw Refusal(404, "no such storage call\n")
        }
    }

    /** The form fields and the `file` part of a multipart/form-data body. */
    private fun multipart(call: Call): Pair<Map<String, String>, ByteArray> {
        val boundary = call.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.ifEmpty { null }
            ?: throw Refusal(400, "multipart boundary missing\n")
        val body = call.body
        val delimiter = "--$boundary".toByteArray()
        val fields = LinkedHashMap<String, String>()
        var file: ByteArray? = null
        var at = indexOf(body, delimiter, 0)
        while (at >= 0) {
            val partStart = at + delimiter.size
            if (partStart + 2 <= body.size && body[partStart] == '-'.code.toByte() && body[partStart + 1] == '-'.code.toByte()) break
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), partStart)
            if (headersEnd < 0) break
            val next = indexOf(body, "\r\n--$boundary".toByteArray(), headersEnd + 4)
            if (next < 0) break
            val headers = String(body, partStart, headersEnd - partStart, Charsets.UTF_8)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            val content = body.copyOfRange(headersEnd + 4, next)
            if (name == "file") file = content else if (name != null) fields[name] = String(content, Charsets.UTF_8)
            at = next + 2
        }
        return fields to (file ?: throw Refusal(400, "no file part\n"))
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..haystack.size - needle.size) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    // ---- The API ----------------------------------------------------------------------------------

    @Synchronized
    fun api(call: Call, path: String) {
        val parts = path.trim('/').split('/').filter { it.isNotEmpty() }
        val key = call.bearer ?: call.header("Zotero-API-Key") ?: call.param("key")
        if (parts.firstOrNull() == "keys") return keysRoute(call, parts.drop(1), key)
        val userId = key?.let { keys[it] } ?: throw Refusal(403, if (key == null) "Forbidden\n" else "Invalid key\n")
        if (parts.size < 2) throw Refusal(404, "Not found\n")
        if (parts[0] == "users" && parts[1] != userId) throw Refusal(403, "Forbidden\n")
        if (parts[0] == "groups" && userId != USER_ID) throw Refusal(403, "Forbidden\n")
        if (parts[0] == "users" && parts.getOrNull(2) == "groups") return groupsRoute(call, userId)
        if (parts[0] == "users" && parts.getOrNull(2) == "settings") return settingsRoute(call, parts.drop(3), userId)
        val library = libraries["${parts[0]}/${parts[1]}"] ?: throw Refusal(404, "Not found\n")
        val rest = parts.drop(2)
        call.header("If-Modified-Since-Version")?.toIntOrNull()?.let { since ->
            if (call.method == "GET" && library.version <= since) {
                return call.empty(304, mapOf("Last-Modified-Version" to library.version.toString()))
            }
        }
        when (rest.firstOrNull()) {
            "items" -> itemsRoute(call, library, rest.drop(1))
            "collections" -> collectionsRoute(call, library, rest.drop(1))
            "deleted" -> deletedRoute(call, library)
            else -> throw Refusal(404, "Not found\n")
        }
    }

    private fun keysRoute(call: Call, rest: List<String>, key: String?) {
        val asked = if (rest == listOf("current")) key else rest.firstOrNull()
        val userId = asked?.let { keys[it] } ?: throw Refusal(403, "Invalid key\n")
        // The access object always grants every right on the user library and all groups,
        // whichever key was asked about, where Zotero reports the key's actual permissions.
        when (call.method) {
            "GET" -> call.json(
                200,
                JSONObject()
                    .put("key", asked)
                    .put("userID", userId.toLong())
                    .put("username", usernameOf(userId))
                    .put("displayName", "Stand-in ${usernameOf(userId)}")
                    .put(
                        "access",
                        JSONObject()
                            .put("user", JSONObject().put("library", true).put("files", true).put("notes", true).put("write", true))
                            .put("groups", JSONObject().put("all", JSONObject().put("library", true).put("write", true))),
                    ),
            )
            "DELETE" -> {
                keys.remove(asked)
                call.empty(204)
            }
            else -> throw Refusal(405, "Method not allowed\n")
        }
    }

    private fun groupsRoute(call: Call, userId: String) {
        if (call.method != "GET") throw Refusal(405, "Method not allowed\n")
        val own = libraries.getValue("users/$userId")
        if (userId != USER_ID) {
            return if (call.param("format") == "versions") call.json(200, JSONObject(), versionHeaders(own)) else page(call, emptyList(), own)
        }
        val group = libraries.getValue("groups/$GROUP_ID")
        if (call.param("format") == "versions") {
            return call.json(200, JSONObject().put(GROUP_ID, group.version), versionHeaders(group))
        }
        val json = JSONObject()
            .put("id", GROUP_ID.toLong())
            .put("version", group.version)
            .put("links", JSONObject().put("self", link("${call.origin}/zotero/groups/$GROUP_ID")))
            .put("meta", JSONObject().put("numItems", group.items.size))
            .put(
                "data",
                JSONObject().put("id", GROUP_ID.toLong()).put("version", group.version).put("name", GROUP_NAME)
                    .put("owner", USER_ID.toLong()).put("type", "Private").put("description", "")
                    .put("libraryEditing", "members").put("libraryReading", "members").put("fileEditing", "members"),
            )
        page(call, listOf(json), libraries.getValue("users/$USER_ID"))
    }

    // ---- Items ---------------------------------------------------------------------------------

    private fun itemsRoute(call: Call, library: Library, rest: List<String>) {
        val m = call.method
        when {
            rest.isEmpty() && m == "GET" -> listItems(call, library, library.items.values.toList(), trashed = false)
            rest == listOf("top") && m == "GET" ->
                listItems(call, library, library.items.values.filter { parentOf(it) == null }, trashed = false)
            rest == listOf("trash") && m == "GET" ->
                listItems(call, library, library.items.values.filter { isDeleted(it) }, trashed = true)
            rest.isEmpty() && m == "POST" -> write(call, library, library.items, ::checkItem)
            rest.isEmpty() && m == "DELETE" -> deleteMany(call, library, library.items, library.deletedItems)
            rest.size == 1 -> {
                val item = library.items[rest[0]] ?: throw Refusal(404, "Item not found\n")
                when (m) {
                    "GET" -> call.json(200, itemJson(call, library, item), versionHeaders(library))
                    "PATCH", "PUT" -> {
                        update(call, library, item, replace = m == "PUT", check = ::checkItem)
                        call.empty(204, versionHeaders(library))
                    }
                    "DELETE" -> {
                        guard(call, item.version, "Item")
                        val version = ++library.version
                        deleteItem(library, item.key, version)
                        call.empty(204, versionHeaders(library))
                    }
                    else -> throw Refusal(405, "Method not allowed\n")
                }
            }
            rest.size == 2 && rest[1] == "children" && m == "GET" -> {
                if (rest[0] !in library.items) throw Refusal(404, "Item not found\n")
                listItems(call, library, library.items.values.filter { parentOf(it) == rest[0] }, trashed = false)
            }
            rest.size >= 2 && rest[1] == "file" -> fileRoute(call, library, rest[0], rest.drop(2))
            else -> throw Refusal(404, "Not found\n")
        }
    }

    private fun parentOf(item: Obj) = item.data.optString("parentItem").ifEmpty { null }

    private fun isDeleted(obj: Obj) = obj.data.optBoolean("deleted", false) || obj.data.optInt("deleted", 0) != 0

    /**
     * Only includeTrashed, itemKey, since, itemType, tag and format=versions are read. Zotero's q
     * search, sort, direction and include, and other formats such as keys, are ignored, so such
     * requests get every matching row as JSON in stored order.
     */
    private fun listItems(call: Call, library: Library, from: List<Obj>, trashed: Boolean) {
        var rows = from
        if (!trashed && call.param("includeTrashed") != "1") rows = rows.filter { !isDeleted(it) }
        call.param("itemKey")?.let { keys -> val wanted = keys.split(',').toSet(); rows = rows.filter { it.key in wanted } }
        call.param("since")?.toIntOrNull()?.let { since -> rows = rows.filter { it.version > since } }
        call.param("itemType")?.let { type -> rows = rows.filter { matches(type, it.data.optString("itemType")) } }
        for ((name, value) in call.params) {
            if (name == "tag") rows = rows.filter { item -> matchesTag(value, tagsOf(item)) }
        }
        if (call.param("format") == "versions") {
            val limit = call.param("limit")?.toIntOrNull()
            val chosen = if (limit != null) rows.drop(call.param("start")?.toIntOrNull() ?: 0).take(limit) else rows
            val json = JSONObject()
            chosen.forEach { json.put(it.key, it.version) }
            return call.json(200, json, versionHeaders(library) + ("Total-Results" to rows.size.toString()))
        }
        page(call, rows.map { itemJson(call, library, it) }, library)
    }

    private fun tagsOf(item: Obj): Set<String> = item.data.optJSONArray("tags")?.let { a ->
        (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optString("tag") }.toSet()
    } ?: emptySet()

    /** `type`, `-type` or `a || b`. */
    private fun matches(filter: String, value: String): Boolean = when {
        filter.startsWith("-") -> value != filter.substring(1)
        else -> filter.split("||").map { it.trim() }.any { it == value }
    }

    private fun matchesTag(filter: String, tags: Set<String>): Boolean = when {
        filter.startsWith("-") -> filter.substring(1) !in tags
        else -> filter.split("||").map { it.trim() }.any { it in tags }
    }

    private fun itemJson(call: Call, library: Library, item: Obj): JSONObject {
        val self = "${call.origin}/zotero/${library.path}/items/${item.key}"
        val links = JSONObject().put("self", link(self)).put("alternate", link("https://www.zotero.org/${library.path}/items/${item.key}", "text/html"))
        parentOf(item)?.let { links.put("up", link("${call.origin}/zotero/${library.path}/items/$it")) }
        library.files[item.key]?.let { file ->
            links.put(
                "enclosure",
                JSONObject().put("href", "$self/file/view").put("type", file.contentType)
                    .put("title", file.filename).put("length", file.bytes.size),
            )
        }
        // meta holds only numChildren, plus createdByUser (always the first account) in the group,
        // where Zotero also gives fields such as creatorSummary and parsedDate.
        val meta = JSONObject().put("numChildren", library.items.values.count { parentOf(it) == item.key })
        if (library.type == "group") meta.put("createdByUser", JSONObject().put("id", USER_ID.toLong()).put("username", USERNAME))
        return JSONObject()
            .put("key", item.key)
            .put("version", item.version)
            .put("library", JSONObject().put("type", library.type).put("id", library.id.toLong()).put("name", library.name))
            .put("links", links)
            .put("meta", meta)
            .put("data", item.data)
    }

    /**
     * Only the item type, parent, annotation parent, attachment linkMode and collection keys are
     * checked. Unlike Zotero, fields that do not belong to the item type, and malformed field
     * values, are accepted and stored.
     */
    private fun checkItem(library: Library, data: JSONObject, existing: Obj?): String? {
        val type = data.optString("itemType")
        if (type.isEmpty()) return "'itemType' property not provided"
        if (type !in ITEM_TYPES) return "'$type' is not a valid itemType"
        val parent = data.optString("parentItem").ifEmpty { null }
        if (parent != null && (parent !in library.items || parent == existing?.key)) return "Parent item $parent doesn't exist"
        if (type == "annotation" && parent == null) return "annotation must have a parent item"
        if (type == "attachment" && data.optString("linkMode").isEmpty()) return "'linkMode' property not provided"
        val collections = data.optJSONArray("collections")
        if (collections != null) {
            for (i in 0 until collections.length()) {
                if (collections.optString(i) !in library.collections) return "Collection ${collections.optString(i)} doesn't exist"
            }
        }
        return null
    }

    private fun checkCollection(library: Library, data: JSONObject, existing: Obj?): String? {
        if (data.optString("name").isBlank()) return "Collection name cannot be empty"
        val parent = data.opt("parentCollection") as? String
        if (!parent.isNullOrEmpty() && (parent !in library.collections || parent == existing?.key)) return "Parent collection $parent doesn't exist"
        return null
    }

    private fun deleteItem(library: Library, key: String, version: Int) {
        library.items.remove(key) ?: return
        library.files.remove(key)
        library.deletedItems[key] = version
        for (child in library.items.values.filter { parentOf(it) == key }.map { it.key }) deleteItem(library, child, version)
    }

    // ---- Writes (items and collections) ------------------------------------------------------------

    /** 412 when [objectVersion] is newer than the caller's `If-Unmodified-Since-Version` (or body version); 428 when neither is sent. */
    private fun guard(call: Call, objectVersion: Int, what: String, bodyVersion: Int? = null) {
        val given = call.header("If-Unmodified-Since-Version")?.trim()?.toIntOrNull() ?: bodyVersion
            ?: throw Refusal(428, "If-Unmodified-Since-Version not provided\n")
        if (objectVersion > given) throw Refusal(412, "$what has been modified since specified version (expected $given, found $objectVersion)\n")
    }

    private fun versionHeaders(library: Library) = mapOf("Last-Modified-Version" to library.version.toString())

    /** The library-wide precondition and the write token of a multi-object write. */
    private fun batchPreconditions(call: Call, library: Library) {
        call.header("If-Unmodified-Since-Version")?.trim()?.toIntOrNull()?.let { given ->
            if (library.version > given) {
                throw Refusal(412, "Library has been modified since specified version (expected $given, found ${library.version})\n",
                    headers = versionHeaders(library))
            }
        }
        call.header("Zotero-Write-Token")?.let { token ->
            if (!writeTokens.add(token)) throw Refusal(412, "Write token already used\n", headers = versionHeaders(library))
        }
    }

    private fun write(
        call: Call,
        library: Library,
        store: LinkedHashMap<String, Obj>,
        check: (Library, JSONObject, Obj?) -> String?,
    ) {
        val objects = call.jsonArray()
        if (objects.length() > 50) throw Refusal(413, "Only 50 objects can be written at a time\n")
        batchPreconditions(call, library)
        val successful = JSONObject()
        val success = JSONObject()
        val unchanged = JSONObject()
        val failed = JSONObject()
        val version = library.version + 1
        var wrote = false
        for (i in 0 until objects.length()) {
            val index = i.toString()
            val data = objects.optJSONObject(i)
            if (data == null) {
                failed.put(index, failure(400, "Invalid value for index $index in uploaded data; expected JSON object"))
                continue
            }
            val existing = data.optString("key").ifEmpty { null }?.let { store[it] }
            if (existing != null) {
                val given = data.optInt("version", -1).takeIf { it >= 0 }
                    ?: call.header("If-Unmodified-Since-Version")?.toIntOrNull()
                if (given == null) {
                    failed.put(index, failure(428, "'version' property not provided", existing.key))
                    continue
                }
                if (existing.version > given) {
                    failed.put(index, failure(412, "Object has been modified since specified version (expected $given, found ${existing.version})", existing.key))
                    continue
                }
                val merged = JSONObject(existing.data.toString())
                for (k in data.keys()) if (k != "key" && k != "version") merged.put(k, data.get(k))
                val invalid = check(library, merged, existing)
                if (invalid != null) {
                    failed.put(index, failure(400, invalid, existing.key))
                    continue
                }
                if (merged.similar(existing.data)) {
                    unchanged.put(index, existing.key)
                    continue
                }
                existing.data = merged
                stampWrite(existing, version, creating = false)
                successful.put(index, objectJson(call, library, store, existing))
                success.put(index, existing.key)
                wrote = true
                continue
            }
            val given = data.optString("key").ifEmpty { null }
            if (given != null && !KEY.matches(given)) {
                failed.put(index, failure(400, "'key' must be an 8-character string"))
                continue
            }
            val key = given ?: newObjectKey(library)
            val fresh = JSONObject(data.toString())
            val invalid = check(library, fresh, null)
            if (invalid != null) {
                failed.put(index, failure(400, invalid))
                continue
            }
            val obj = Obj(key, version, fresh)
            stampWrite(obj, version, creating = true)
            store[key] = obj
            successful.put(index, objectJson(call, library, store, obj))
            success.put(index, key)
            wrote = true
        }
        if (wrote) library.version = version
        call.json(
            200,
            JSONObject().put("successful", successful).put("success", success).put("unchanged", unchanged).put("failed", failed),
            versionHeaders(library),
        )
    }

    private fun objectJson(call: Call, library: Library, store: Map<String, Obj>, obj: Obj) =
        if (store === library.items) itemJson(call, library, obj) else collectionJson(call, library, obj)

    private fun failure(code: Int, message: String, key: String? = null) =
        JSONObject().put("code", code).put("message", message).apply { if (key != null) put("key", key) }

    private fun stampWrite(obj: Obj, version: Int, creating: Boolean) {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        obj.version = version
        obj.data.put("key", obj.key).put("version", version)
        if (obj.data.has("itemType")) {
            if (creating && !obj.data.has("dateAdded")) obj.data.put("dateAdded", now)
            obj.data.put("dateModified", now)
            if (!obj.data.has("tags")) obj.data.put("tags", JSONArray())
            if (!obj.data.has("relations")) obj.data.put("relations", JSONObject())
            if (!obj.data.has("collections") && obj.data.optString("parentItem").isEmpty()) obj.data.put("collections", JSONArray())
        } else {
            if (!obj.data.has("parentCollection")) obj.data.put("parentCollection", false)
            if (!obj.data.has("relations")) obj.data.put("relations", JSONObject())
        }
    }

    private fun update(
        call: Call,
        library: Library,
        obj: Obj,
        replace: Boolean,
        check: (Library, JSONObject, Obj?) -> String?,
    ) {
        val body = call.jsonObject()
        guard(call, obj.version, if (library.items[obj.key] === obj) "Item" else "Collection", body.optInt("version", -1).takeIf { it >= 0 })
        val next = if (replace) JSONObject() else JSONObject(obj.data.toString())
        for (k in body.keys()) if (k != "key" && k != "version") next.put(k, body.get(k))
        check(library, next, obj)?.let { throw Refusal(400, "$it\n") }
        if (next.similar(obj.data)) return
        obj.data = next
        stampWrite(obj, ++library.version, creating = false)
    }

    private fun deleteMany(call: Call, library: Library, store: LinkedHashMap<String, Obj>, log: LinkedHashMap<String, Int>) {
        val given = call.header("If-Unmodified-Since-Version")?.trim()?.toIntOrNull()
            ?: throw Refusal(428, "If-Unmodified-Since-Version not provided\n")
        if (library.version > given) throw Refusal(412, "Library has been modified since specified version\n", headers = versionHeaders(library))
        val keys = (call.param("itemKey") ?: call.param("collectionKey"))?.split(',')?.filter { it.isNotEmpty() }
            ?: throw Refusal(400, "No keys provided\n")
        if (keys.size > 50) throw Refusal(413, "Only 50 objects can be deleted at a time\n")
        val version = ++library.version
        for (key in keys) {
            if (store === library.items) deleteItem(library, key, version) else deleteCollection(library, key, version)
        }
        call.empty(204, versionHeaders(library))
    }

    // ---- Collections -----------------------------------------------------------------------------

    private fun collectionsRoute(call: Call, library: Library, rest: List<String>) {
        val m = call.method
        val visible = { c: Obj -> call.param("includeTrashed") == "1" || !isDeleted(c) }
        when {
            rest.isEmpty() && m == "GET" -> listCollections(call, library, library.collections.values.filter(visible))
            rest == listOf("top") && m == "GET" ->
                listCollections(call, library, library.collections.values.filter { visible(it) && parentCollection(it) == null })
            rest == listOf("trash") && m == "GET" -> listCollections(call, library, library.collections.values.filter { isDeleted(it) })
            rest.isEmpty() && m == "POST" -> write(call, library, library.collections, ::checkCollection)
            rest.isEmpty() && m == "DELETE" -> deleteMany(call, library, library.collections, library.deletedCollections)
            rest.size == 1 -> {
                val collection = library.collections[rest[0]] ?: throw Refusal(404, "Collection not found\n")
                when (m) {
                    "GET" -> call.json(200, collectionJson(call, library, collection), versionHeaders(library))
                    "PATCH", "PUT" -> {
                        update(call, library, collection, replace = m == "PUT", check = ::checkCollection)
                        call.empty(204, versionHeaders(library))
                    }
                    "DELETE" -> {
                        guard(call, collection.version, "Collection")
                        deleteCollection(library, collection.key, ++library.version)
                        call.empty(204, versionHeaders(library))
                    }
                    else -> throw Refusal(405, "Method not allowed\n")
                }
            }
            rest.size == 2 && rest[1] == "collections" && m == "GET" ->
                listCollections(call, library, library.collections.values.filter { visible(it) && parentCollection(it) == rest[0] })
            rest.size >= 2 && rest[1] == "items" && m == "GET" -> {
                if (rest[0] !in library.collections) throw Refusal(404, "Collection not found\n")
                val inIt = library.items.values.filter { item ->
                    item.data.optJSONArray("collections")?.let { a -> (0 until a.length()).any { a.optString(it) == rest[0] } } == true
                }
                listItems(call, library, if (rest.getOrNull(2) == "top") inIt.filter { parentOf(it) == null } else inIt, trashed = false)
            }
            else -> throw Refusal(404, "Not found\n")
        }
    }

    private fun parentCollection(c: Obj) = (c.data.opt("parentCollection") as? String)?.ifEmpty { null }

    private fun listCollections(call: Call, library: Library, rows: List<Obj>) {
        var chosen = rows
        call.param("since")?.toIntOrNull()?.let { since -> chosen = chosen.filter { it.version > since } }
        call.param("collectionKey")?.let { keys -> val wanted = keys.split(',').toSet(); chosen = chosen.filter { it.key in wanted } }
        if (call.param("format") == "versions") {
            val json = JSONObject()
            chosen.forEach { json.put(it.key, it.version) }
            return call.json(200, json, versionHeaders(library) + ("Total-Results" to chosen.size.toString()))
        }
        page(call, chosen.map { collectionJson(call, library, it) }, library)
    }

    private fun collectionJson(call: Call, library: Library, c: Obj): JSONObject = JSONObject()
        .put("key", c.key)
        .put("version", c.version)
        .put("library", JSONObject().put("type", library.type).put("id", library.id.toLong()).put("name", library.name))
        .put("links", JSONObject().put("self", link("${call.origin}/zotero/${library.path}/collections/${c.key}")))
        .put(
            "meta",
            JSONObject()
                .put("numCollections", library.collections.values.count { parentCollection(it) == c.key })
                .put("numItems", library.items.values.count { item ->
                    item.data.optJSONArray("collections")?.let { a -> (0 until a.length()).any { a.optString(it) == c.key } } == true
                }),
        )
        .put("data", c.data)

    /** Deletes a collection and its subcollections; items leave it but stay in the library. */
    private fun deleteCollection(library: Library, key: String, version: Int) {
        library.collections.remove(key) ?: return
        library.deletedCollections[key] = version
        for (item in library.items.values) {
            val collections = item.data.optJSONArray("collections") ?: continue
            val kept = (0 until collections.length()).map { collections.optString(it) }.filter { it != key }
            if (kept.size != collections.length()) {
                item.data.put("collections", JSONArray(kept))
                item.version = version
                item.data.put("version", version)
            }
        }
        for (child in library.collections.values.filter { parentCollection(it) == key }.map { it.key }) deleteCollection(library, child, version)
    }

    // ---- Deleted, settings ----------------------------------------------------------------------

    private fun deletedRoute(call: Call, library: Library) {
        if (call.method != "GET") throw Refusal(405, "Method not allowed\n")
        val since = call.param("since")?.toIntOrNull() ?: throw Refusal(400, "'since' parameter must be provided\n")
        fun after(log: Map<String, Int>) = JSONArray(log.filter { it.value > since }.keys.toList())
        // searches and tags are always empty, since nothing here records deleted searches or tags,
        // where Zotero lists those too.
        call.json(
            200,
            JSONObject()
                .put("collections", after(library.deletedCollections))
                .put("items", after(library.deletedItems))
                .put("searches", JSONArray())
                .put("tags", JSONArray())
                .put("settings", after(library.deletedSettings)),
            versionHeaders(library),
        )
    }

    private fun settingsRoute(call: Call, rest: List<String>, userId: String) {
        val library = libraries.getValue("users/$userId")
        val settings = library.settings
        val m = call.method
        fun json(s: Obj) = JSONObject().put("value", s.data.opt("value")).put("version", s.version)
        when {
            rest.isEmpty() && m == "GET" -> {
                val since = call.param("since")?.toIntOrNull() ?: -1
                val out = JSONObject()
                settings.values.filter { it.version > since }.forEach { out.put(it.key, json(it)) }
                call.json(200, out, versionHeaders(library))
            }
            rest.isEmpty() && m == "POST" -> {
                val body = call.jsonObject()
                batchPreconditions(call, library)
                val version = library.version + 1
                for (name in body.keys()) {
                    val entry = body.optJSONObject(name) ?: throw Refusal(400, "Setting $name must be an object\n")
                    if (!entry.has("value")) throw Refusal(400, "'value' not provided for setting $name\n")
                    val existing = settings[name]
                    if (existing != null && entry.has("version") && existing.version > entry.optInt("version")) {
                        throw Refusal(412, "Setting $name has been modified since specified version\n")
                    }
                    settings[name] = Obj(name, version, JSONObject().put("value", entry.get("value")))
                }
                library.version = version
                call.empty(204, versionHeaders(library))
            }
            rest.size == 1 && m == "GET" -> call.json(200, json(settings[rest[0]] ?: throw Refusal(404, "Setting not found\n")), versionHeaders(library))
            rest.size == 1 && m == "PUT" -> {
                val body = call.jsonObject()
                if (!body.has("value")) throw Refusal(400, "'value' not provided\n")
                guard(call, settings[rest[0]]?.version ?: 0, "Setting", body.optInt("version", -1).takeIf { it >= 0 })
                settings[rest[0]] = Obj(rest[0], ++library.version, JSONObject().put("value", body.get("value")))
                library.deletedSettings.remove(rest[0])
                call.empty(204, versionHeaders(library))
            }
            rest.size == 1 && m == "DELETE" -> {
                val setting = settings[rest[0]] ?: throw Refusal(404, "Setting not found\n")
                guard(call, setting.version, "Setting")
                settings.remove(rest[0])
                library.deletedSettings[rest[0]] = ++library.version
                call.empty(204, versionHeaders(library))
            }
            else -> throw Refusal(404, "Not found\n")
        }
    }

    // ---- Files ------------------------------------------------------------------------------------

    private fun fileRoute(call: Call, library: Library, key: String, rest: List<String>) {
        val item = library.items[key] ?: throw Refusal(404, "Item not found\n")
        when (call.method) {
            "GET" -> {
                library.files[key] ?: throw Refusal(404, "File not found\n")
                val token = UUID.randomUUID().toString()
                // A download token is never removed, so its link keeps working, unlike the
                // time-limited storage links Zotero redirects to.
                downloads[token] = library to key
                call.redirect(302, "${call.origin}/zotero-storage/files/$token")
            }
            "POST" -> {
                if (rest.isNotEmpty()) throw Refusal(404, "Not found\n")
                if (item.data.optString("itemType") != "attachment") throw Refusal(400, "Item is not an attachment\n")
                val mode = item.data.optString("linkMode")
                if (mode != "imported_file" && mode != "imported_url") throw Refusal(400, "Cannot upload file for $mode attachment\n")
                val form = call.form
                val stored = library.files[key]
                val ifMatch = call.header("If-Match")?.trim('"', ' ')
                val ifNoneMatch = call.header("If-None-Match")?.trim()
                if (ifMatch == null && ifNoneMatch == null) throw Refusal(428, "If-Match/If-None-Match header not provided\n")
                if (ifNoneMatch == "*" && stored != null) throw Refusal(412, "If-None-Match: * set but file exists\n")
                if (ifMatch != null && stored?.md5 != ifMatch) throw Refusal(412, "ETag does not match current version of file\n")
                val uploadKey = form["upload"]
                if (uploadKey != null) return register(call, library, item, uploadKey)
                val md5 = form["md5"]?.lowercase() ?: throw Refusal(400, "MD5 hash not provided\n")
                val filename = form["filename"] ?: throw Refusal(400, "Filename not provided\n")
                val mtime = form["mtime"]?.toLongOrNull() ?: throw Refusal(400, "File modification time not provided\n")
                if (form["filesize"]?.toLongOrNull() == null) throw Refusal(400, "File size not provided\n")
                if (stored?.md5 == md5) return call.json(200, JSONObject().put("exists", 1))
                val newKey = UUID.randomUUID().toString().replace("-", "")
                val contentType = item.data.optString("contentType").ifEmpty { "application/octet-stream" }
                uploads[newKey] = Upload(library, key, md5, filename, mtime, contentType)
                val url = "${call.origin}/zotero-storage/upload"
                if (form["params"] == "1") {
                    // params carries only the upload key, where Zotero's storage form has many
                    // fields such as policy and signature; the storage POST here needs only key
                    // and file.
                    call.json(200, JSONObject().put("url", url).put("params", JSONObject().put("key", newKey)).put("uploadKey", newKey))
                } else {
                    val boundary = "StandInBoundary$newKey"
                    call.json(
                        200,
                        JSONObject().put("url", url).put("contentType", "multipart/form-data; boundary=$boundary")
                            .put("prefix", "--$boundary\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\n$newKey\r\n--$boundary\r\nContent-Disposition: form-data; name=\"file\"\r\n\r\n")
                            .put("suffix", "\r\n--$boundary--\r\n")
                            .put("uploadKey", newKey),
                    )
                }
            }
            else -> throw Refusal(405, "Method not allowed\n")
        }
    }

    private fun register(call: Call, library: Library, item: Obj, uploadKey: String) {
        val upload = uploads[uploadKey]?.takeIf { it.library === library && it.itemKey == item.key }
            ?: throw Refusal(400, "Upload key not found\n")
        val bytes = upload.bytes ?: throw Refusal(400, "File not found in storage\n")
        uploads.remove(uploadKey)
        library.files[item.key] = StoredFile(bytes, upload.md5, upload.filename, upload.mtime, upload.contentType)
        item.data.put("md5", upload.md5).put("filename", upload.filename).put("mtime", upload.mtime)
        stampWrite(item, ++library.version, creating = false)
        call.empty(204, versionHeaders(library))
    }

    // ---- Helpers -----------------------------------------------------------------------------------

    /** One page by `start`/`limit` (default 25, at most 100) with `Total-Results`. */
    private fun page(call: Call, rows: List<JSONObject>, library: Library) {
        val limit = (call.param("limit")?.toIntOrNull() ?: 25).coerceIn(1, 100)
        val start = (call.param("start")?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val headers = LinkedHashMap(versionHeaders(library))
        headers["Total-Results"] = rows.size.toString()
        // Only rel="next" is sent, where Zotero's Link header also gives first, prev, last and
        // alternate links.
        if (start + limit < rows.size) headers["Link"] = "<${call.withParam("start", (start + limit).toString())}>; rel=\"next\""
        call.json(200, JSONArray(rows.drop(start).take(limit)), headers)
    }

    private fun link(href: String, type: String = "application/json") = JSONObject().put("href", href).put("type", type)

    private fun newKey(): String = (0 until 24).map { KEY_CHARS[random.nextInt(KEY_CHARS.length)] }.joinToString("")

    private fun newObjectKey(library: Library): String {
        while (true) {
            val key = (0 until 8).map { OBJECT_KEY_CHARS[random.nextInt(OBJECT_KEY_CHARS.length)] }.joinToString("")
            if (key !in library.items && key !in library.collections) return key
        }
    }

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        const val USER_ID = "5550001"
        const val USERNAME = "stand-in"
        const val GROUP_ID = "5550100"
        const val GROUP_NAME = "Stand-in Group"

        /** Where the consent page sends the browser back to (ZoteroConfig.OAUTH_CALLBACK). */
        const val CALLBACK = "bradania-zotero://oauth/callback"

        private const val FORM = "application/x-www-form-urlencoded"
        private const val KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private const val OBJECT_KEY_CHARS = "23456789ABCDEFGHIJKLMNPQRSTUVWXYZ"
        private val KEY = Regex("^[23456789ABCDEFGHIJKLMNPQRSTUVWXYZ]{8}$")

        private val ITEM_TYPES = setOf(
            "artwork", "attachment", "annotation", "audioRecording", "bill", "blogPost", "book", "bookSection", "case",
            "computerProgram", "conferencePaper", "dataset", "dictionaryEntry", "document", "email", "encyclopediaArticle",
            "film", "forumPost", "hearing", "instantMessage", "interview", "journalArticle", "letter", "magazineArticle",
            "manuscript", "map", "newspaperArticle", "note", "patent", "podcast", "preprint", "presentation",
            "radioBroadcast", "report", "standard", "statute", "thesis", "tvBroadcast", "videoRecording", "webpage",
        )
    }
}

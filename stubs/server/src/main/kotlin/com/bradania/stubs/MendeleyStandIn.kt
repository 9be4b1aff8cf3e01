/*
 * Serves each request from the maps held by the account it reaches. api lets the oauth/authorize
 * path through; otherwise it looks for the bearer among this account's access tokens, then hands
 * the call to whichever other account issued it, and then dispatches on the first path segment to
 * a route method. Routes change the document, trash, folder, file and annotation maps in place,
 * and they record each deletion with a stamp time so that deleted_since can list it. Every listing
 * goes through page. Each public entry point is synchronized, and every error leaves as a thrown
 * Refusal.
 */
package com.bradania.stubs

import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the Mendeley API (`https://api.mendeley.com`, here under `/mendeley`), its OAuth
 * authorize page (`/mendeley/oauth/authorize`), the app's token exchange
 * (`/api/mendeley/token`) and the storage host Mendeley redirects file downloads to
 * (`/mendeley-storage/{fileId}`).
 *
 * Keeps in memory one profile per account, each with its own documents (live, trashed, and a log of
 * deleted ids), folders and their documents, one group, files (their bytes) and annotations: this
 * object is the first account ([FIRST_USER]); [account] holds the others, made on their first
 * sign-in. What is posted can
 * be listed (paged with `limit` and `Link: <…>; rel="next"`), read, patched and deleted;
 * `modified_since` and `deleted_since` are honoured. Sign-in: the authorize page sends the browser
 * back to the app's loopback redirect with a code and the state, signed in as the account named by its
 * `user` field (a form asks for it when the address has none); the token exchange
 * takes each code it issued once, and the refresh tokens it issued (else 400 `invalid_grant`). API calls need a bearer it issued (else 401).
 * The catalogue (`GET /catalog?doi=…`, `arxiv=…`, …), one for all accounts, answers the catalogue documents
 * it was given ([addCatalogDocument], or a `mendeley-catalog.json` in the `-Dbradania.stubs.files` folder)
 * whose identifiers are the ones asked for (none: an empty list).
 */
class MendeleyStandIn(
    /** The account's sign-in name. */
    val user: String = FIRST_USER,
    private val profileId: String = PROFILE_ID,
    private val groupId: String = GROUP_ID,
    /** The catalogue, one for every account. */
    private val catalog: MutableList<JSONObject> = java.util.concurrent.CopyOnWriteArrayList(),
) {
    private val clock = Clock()

    /** The account's profile, which its tokens sign in as. */
    val profile: JSONObject = JSONObject()
        .put("id", profileId)
        .put("first_name", "Stand-in")
        .put("last_name", user.replaceFirstChar { it.uppercase() })
        .put("display_name", "Stand-in ${user.replaceFirstChar { it.uppercase() }}")
        .put("email", "$user@stand-in.invalid")
        .put("verified", true)

    /** The one group the profile belongs to. */
    val group: JSONObject = JSONObject()
        .put("id", groupId)
        .put("name", "Stand-in Group of $user")
        .put("owning_profile_id", profileId)
        .put("access_level", "private")
        .put("role", "owner")
        .put("created", "2024-01-01T00:00:00.000Z")

    private val accessTokens = HashMap<String, Long>()
    private val codes = HashMap<String, String>()
    private val refreshTokens = HashMap<String, String>()
    private val others = LinkedHashMap<String, MendeleyStandIn>()
    private val documents = LinkedHashMap<String, JSONObject>()
    private val trash = LinkedHashMap<String, JSONObject>()
    private val deletedDocuments = LinkedHashMap<String, JSONObject>()
    private val folders = LinkedHashMap<String, JSONObject>()
    private val folderDocuments = HashMap<String, LinkedHashSet<String>>()
    private val files = LinkedHashMap<String, StoredFile>()
    private val annotations = LinkedHashMap<String, JSONObject>()
    private val deletedAnnotations = LinkedHashMap<String, JSONObject>()

    private class StoredFile(val meta: JSONObject, val bytes: ByteArray)

    // ---- Test-side calls ----------------------------------------------------------------------

    /** The account signed in as [user]: this one for its own name, else one made on first use. */
    @Synchronized
    fun account(user: String): MendeleyStandIn = if (user == this.user) this else others.getOrPut(user) {
        MendeleyStandIn(user, UUID.nameUUIDFromBytes("profile:$user".toByteArray()).toString(),
            UUID.nameUUIDFromBytes("group:$user".toByteArray()).toString(), catalog)
    }

    /** Puts [doc] (a catalogue document: `title`, `authors`, `year`, `source`, `type`, `identifiers`) in the catalogue. */
    fun addCatalogDocument(doc: JSONObject) {
        catalog += doc
    }

    /** Adds the catalogue documents a `mendeley-catalog.json` (an array of them) holds. */
    fun loadCatalog(file: java.io.File) = JSONArray(file.readText()).forEach { addCatalogDocument(it as JSONObject) }

    /** Makes every access token issued so far answer 401, as an expired one would. */
    @Synchronized
    fun expireAccessTokens() {
        accessTokens.clear()
        others.values.forEach { it.expireAccessTokens() }
    }

    /** The ids of the documents in the library (personal and group), for a test to check. */
    @Synchronized
    fun documentIds(): Set<String> = documents.keys.toSet()

    /** A copy of a live or trashed document, or null. */
    @Synchronized
    fun document(id: String): JSONObject? = (documents[id] ?: trash[id])?.let { JSONObject(it.toString()) }

    /** Puts a personal document titled [title] in the library, with [pdf] attached when given, as
     *  another device would; returns its id. */
    @Synchronized
    fun addDocument(title: String, pdf: ByteArray? = null): String {
        val doc = newDocument(JSONObject().put("title", title), stamp())
        documents[doc.getString("id")] = doc
        if (pdf != null) storeFile(doc, "$title.pdf", "application/pdf", pdf)
        return doc.getString("id")
    }

    /** Makes a personal folder named [name] holding [documentIds]; returns its id. */
    @Synchronized
    fun addFolder(name: String, documentIds: Collection<String>): String {
        val now = stamp()
        val id = UUID.randomUUID().toString()
        folders[id] = JSONObject().put("id", id).put("name", name).put("created", now).put("modified", now)
        folderDocuments[id] = LinkedHashSet(documentIds)
        return id
    }

    /** The bytes of each file attached to document [documentId]. */
    @Synchronized
    fun fileBytes(documentId: String): List<ByteArray> =
        files.values.filter { it.meta.optString("document_id") == documentId }.map { it.bytes.copyOf() }

    /** The annotations on document [documentId], as stored. */
    @Synchronized
    fun annotationsOf(documentId: String): List<JSONObject> =
        annotations.values.filter { it.optString("document_id") == documentId }.map { JSONObject(it.toString()) }

    /** A sign-in code for [user] as the authorize page hands the browser, for a test that plays the browser. */
    @Synchronized
    fun issueCode(user: String = FIRST_USER): String = ("mcode-" + UUID.randomUUID()).also { codes[it] = user }

    // ---- Token exchange (the app's own site) -------------------------------------------------

    @Synchronized
    fun token(call: Call) {
        if (call.method != "POST") throw Refusal(405, "POST only\n")
        val form = call.form
        val user = when (form["grant_type"]) {
            "authorization_code" -> codes.remove(form["code"]) ?: throw grantRefused("unknown or used code")
            "refresh_token" -> refreshTokens[form["refresh_token"]] ?: throw grantRefused("unknown refresh_token")
            else -> throw grantRefused("unsupported grant_type")
        }
        val access = "mat-" + UUID.randomUUID()
        account(user).accessTokens[access] = System.currentTimeMillis() + 3_600_000L
        call.json(
            200,
            JSONObject()
                .put("access_token", access)
                .put("refresh_token", ("mrt-" + UUID.randomUUID()).also { refreshTokens[it] = user })
                .put("token_type", "bearer")
                .put("expires_in", 3600)
                .put("scope", "all"),
        )
    }

    private fun grantRefused(why: String) =
        Refusal.json(400, JSONObject().put("error", "invalid_grant").put("error_description", why))

    /** Whether [token] is one this account issued and has not expired. */
    @Synchronized
    fun knowsToken(token: String?): Boolean = token != null && (accessTokens[token] ?: 0L) > System.currentTimeMillis()

    /** The account whose unexpired token [token] is, or null. */
    @Synchronized
    fun accountOf(token: String?): MendeleyStandIn? = (listOf(this) + others.values).firstOrNull { it.knowsToken(token) }

    // ---- Storage host ------------------------------------------------------------------------

    @Synchronized
    fun storage(call: Call, path: String) {
        val file = (listOf(this) + others.values).firstNotNullOfOrNull { it.files[path.trim('/')] } ?: throw Refusal(404, "no such file\n")
        if (call.method != "GET" && call.method != "HEAD") throw Refusal(405, "GET only\n")
        call.text(
            200, file.meta.optString("mime_type", "application/octet-stream"), file.bytes,
            mapOf("Content-Disposition" to "attachment; filename=\"${file.meta.optString("file_name")}\""),
        )
    }

    // ---- The API -------------------------------------------------------------------------------

    @Synchronized
    fun api(call: Call, path: String) {
        val parts = path.trim('/').split('/').filter { it.isNotEmpty() }
        if (parts == listOf("oauth", "authorize")) return authorize(call)
        if (!knowsToken(call.bearer)) {
            others.values.firstOrNull { it.knowsToken(call.bearer) }?.let { return it.api(call, path) }
            throw Refusal.json(401, JSONObject().put("message", "Could not access resource because: Token has expired"))
        }
        val m = call.method
        when {
            parts == listOf("profiles", "me") && m == "GET" -> call.json(200, profile)
            parts.firstOrNull() == "documents" -> documentsRoute(call, parts.drop(1))
            parts.firstOrNull() == "trash" -> trashRoute(call, parts.drop(1))
            parts.firstOrNull() == "folders" -> foldersRoute(call, parts.drop(1))
            parts.firstOrNull() == "groups" -> groupsRoute(call, parts.drop(1))
            parts.firstOrNull() == "files" -> filesRoute(call, parts.drop(1))
            parts.firstOrNull() == "annotations" -> annotationsRoute(call, parts.drop(1))
            parts == listOf("catalog") && m == "GET" -> catalogRoute(call)
            else -> throw notFound()
        }
    }

    /** The authorize step: back to the app's loopback redirect with a code and the state. */
    private fun authorize(call: Call) {
        // Mendeley checks client_id and redirect_uri against a registered application and asks the
        // person for their credentials; this stub only requires a non-blank client_id and a
        // loopback redirect, and it signs in whoever the user parameter names, with no password.
        val redirect = call.param("redirect_uri") ?: throw Refusal(400, "redirect_uri missing\n")
        val host = runCatching { URI(redirect).host }.getOrNull()
        if (host !in setOf("localhost", "127.0.0.1", "[::1]", "::1")) throw Refusal(400, "redirect_uri must be a loopback address\n")
        if (call.param("response_type") != "code") throw Refusal(400, "response_type must be code\n")
        if (call.param("client_id").isNullOrBlank()) throw Refusal(400, "client_id missing\n")
        val user = call.param("user")?.trim()?.lowercase()?.ifEmpty { null } ?: return call.signInForm("Mendeley", FIRST_USER)
        val query = buildString {
            append("code=").append(Call.enc(issueCode(user)))
            call.param("state")?.let { append("&state=").append(Call.enc(it)) }
        }
        call.redirect(302, redirect + (if ('?' in redirect) "&" else "?") + query)
    }

    private fun notFound() = Refusal.json(404, JSONObject().put("message", "Resource not found"))

    private fun badRequest(message: String) = Refusal.json(400, JSONObject().put("message", message))

    private fun stamp(): String = ISO.format(clock.now())

    /** The catalogue documents whose every identifier asked for (`doi`, `arxiv`, `pmid`, …) is the one asked, without regard to case. */
    private fun catalogRoute(call: Call) {
        // Mendeley's view parameter chooses which extra fields a catalogue document comes back
        // with; here view is only dropped from the identifiers to match, and a match is returned
        // with every field it was given.
        val asked = call.params.filter { it.first != "view" }
        if (asked.isEmpty()) throw badRequest("an identifier is required")
        call.json(200, JSONArray(catalog.filter { doc ->
            asked.all { (name, value) -> doc.optJSONObject("identifiers")?.optString(name).equals(value.trim(), ignoreCase = true) }
        }))
    }

    // ---- Documents ---------------------------------------------------------------------------------

    private fun documentsRoute(call: Call, rest: List<String>) {
        val m = call.method
        when {
            rest.isEmpty() && m == "GET" -> listDocuments(call, documents)
            rest.isEmpty() && m == "POST" -> createDocument(call)
            rest.size == 1 -> {
                val doc = documents[rest[0]] ?: throw notFound()
                when (m) {
                    "GET" -> call.json(200, doc)
                    "PATCH" -> call.json(200, patchDocument(call, doc))
                    "DELETE" -> {
                        deleteDocument(rest[0])
                        call.empty(204)
                    }
                    else -> throw Refusal(405, "method not allowed\n")
                }
            }
            rest.size == 2 && rest[1] == "trash" && m == "POST" -> {
                val doc = documents.remove(rest[0]) ?: throw notFound()
                doc.put("last_modified", stamp())
                trash[rest[0]] = doc
                call.empty(204)
            }
            else -> throw notFound()
        }
    }

    private fun listDocuments(call: Call, from: Map<String, JSONObject>) {
        val groupId = call.param("group_id")
        call.param("deleted_since")?.let { since ->
            val after = parseInstant(since) ?: throw badRequest("deleted_since is not a date")
            val rows = deletedDocuments.values.filter {
                it.optString("group_id").ifEmpty { null } == groupId && parseInstant(it.optString("deleted"))!!.isAfter(after)
            }
            return page(call, rows.map { JSONObject().put("id", it.getString("id")) })
        }
        val modifiedSince = call.param("modified_since")?.let { parseInstant(it) ?: throw badRequest("modified_since is not a date") }
        val rows = from.values.filter { doc ->
            doc.optString("group_id").ifEmpty { null } == groupId &&
                (modifiedSince == null || parseInstant(doc.optString("last_modified"))!!.isAfter(modifiedSince))
        }
        page(call, rows)
    }

    private fun createDocument(call: Call) {
        val contentType = call.header("Content-Type").orEmpty()
        val now = stamp()
        // Mendeley reads a document's metadata out of an uploaded PDF; this stub never opens the
        // bytes and takes the title from the Content-Disposition file name, so "Paper.pdf" becomes
        // a journal titled "Paper".
        if (contentType.startsWith("application/pdf")) {
            val name = fileName(call) ?: throw badRequest("Content-Disposition with a filename is required")
            val doc = newDocument(JSONObject().put("title", name.removeSuffix(".pdf").removeSuffix(".PDF")).put("type", "journal"), now)
            documents[doc.getString("id")] = doc
            storeFile(doc, name, "application/pdf", call.body)
            return call.json(201, doc, mapOf("Location" to "${call.origin}/mendeley/documents/${doc.getString("id")}"))
        }
        val body = call.jsonObject()
        if (body.optString("title").isBlank()) throw badRequest("title is required")
        body.optString("group_id").ifEmpty { null }?.let { if (it != groupId) throw badRequest("unknown group_id") }
        val doc = newDocument(body, now)
        documents[doc.getString("id")] = doc
        call.json(201, doc, mapOf("Location" to "${call.origin}/mendeley/documents/${doc.getString("id")}"))
    }

    private fun newDocument(fields: JSONObject, now: String): JSONObject {
        val doc = JSONObject(fields.toString())
        doc.put("id", UUID.randomUUID().toString())
        // Mendeley refuses to create a document without a type; this stub gives it "journal"
        // instead.
        if (!doc.has("type")) doc.put("type", "journal")
        doc.put("profile_id", profileId)
        doc.put("created", now)
        doc.put("last_modified", now)
        for (flag in listOf("read", "starred", "authored", "confirmed", "hidden")) if (!doc.has(flag)) doc.put(flag, false)
        doc.put("file_attached", false)
        return doc
    }

    private fun patchDocument(call: Call, doc: JSONObject): JSONObject {
        call.header("If-Unmodified-Since")?.let { since ->
            val limit = runCatching { ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant() }.getOrNull()
                ?: throw badRequest("If-Unmodified-Since is not an HTTP date")
            if (parseInstant(doc.optString("last_modified"))!!.isAfter(limit)) {
                throw Refusal.json(412, JSONObject().put("message", "Document was modified since $since"))
            }
        }
        val patch = call.jsonObject()
        for (key in patch.keys()) {
            if (key in READ_ONLY) continue
            doc.put(key, patch.get(key))
        }
        doc.put("last_modified", stamp())
        return doc
    }

    private fun deleteDocument(id: String) {
        val doc = documents.remove(id) ?: trash.remove(id) ?: return
        files.entries.removeIf { it.value.meta.optString("document_id") == id }
        folderDocuments.values.forEach { it.remove(id) }
        deletedDocuments[id] = JSONObject().put("id", id).put("deleted", stamp())
            .put("group_id", doc.optString("group_id").ifEmpty { null } ?: JSONObject.NULL)
    }

    private fun trashRoute(call: Call, rest: List<String>) {
        val m = call.method
        when {
            rest.isEmpty() && m == "GET" -> listDocuments(call, trash)
            rest.size == 1 && m == "GET" -> call.json(200, trash[rest[0]] ?: throw notFound())
            rest.size == 1 && m == "DELETE" -> {
                if (rest[0] !in trash) throw notFound()
                deleteDocument(rest[0])
                call.empty(204)
            }
            rest.size == 2 && rest[1] == "restore" && m == "POST" -> {
                val doc = trash.remove(rest[0]) ?: throw notFound()
                doc.put("last_modified", stamp())
                documents[rest[0]] = doc
                call.empty(204)
            }
            else -> throw notFound()
        }
    }

    // ---- Folders and groups ----------------------------------------------------------------------

    private fun foldersRoute(call: Call, rest: List<String>) {
        val m = call.method
        when {
            rest.isEmpty() && m == "GET" -> {
                val groupId = call.param("group_id")
                page(call, folders.values.filter { it.optString("group_id").ifEmpty { null } == groupId })
            }
            rest.isEmpty() && m == "POST" -> {
                val body = call.jsonObject()
                if (body.optString("name").isBlank()) throw badRequest("name is required")
                body.optString("parent_id").ifEmpty { null }?.let { if (it !in folders) throw badRequest("unknown parent_id") }
                body.optString("group_id").ifEmpty { null }?.let { if (it != groupId) throw badRequest("unknown group_id") }
                val now = stamp()
                val folder = JSONObject(body.toString()).put("id", UUID.randomUUID().toString())
                    .put("created", now).put("modified", now)
                folders[folder.getString("id")] = folder
                folderDocuments[folder.getString("id")] = LinkedHashSet()
                call.json(201, folder, mapOf("Location" to "${call.origin}/mendeley/folders/${folder.getString("id")}"))
            }
            rest.size == 1 -> {
                val folder = folders[rest[0]] ?: throw notFound()
                when (m) {
                    "GET" -> call.json(200, folder)
                    "PATCH" -> {
                        val patch = call.jsonObject()
                        for (key in patch.keys()) if (key != "id" && key != "created") folder.put(key, patch.get(key))
                        folder.put("modified", stamp())
                        call.json(200, folder)
                    }
                    "DELETE" -> {
                        folders.remove(rest[0])
                        folderDocuments.remove(rest[0])
                        call.empty(204)
                    }
                    else -> throw Refusal(405, "method not allowed\n")
                }
            }
            rest.size == 2 && rest[1] == "documents" -> {
                val members = folderDocuments[rest[0]] ?: throw notFound()
                when (m) {
                    "GET" -> page(call, members.map { JSONObject().put("id", it) })
                    "POST" -> {
                        val id = call.jsonObject().optString("id")
                        if (id !in documents) throw badRequest("unknown document id")
                        if (!members.add(id)) throw Refusal.json(409, JSONObject().put("message", "Document already in folder"))
                        call.json(201, JSONObject().put("id", id))
                    }
                    else -> throw Refusal(405, "method not allowed\n")
                }
            }
            rest.size == 3 && rest[1] == "documents" && m == "DELETE" -> {
                val members = folderDocuments[rest[0]] ?: throw notFound()
                if (!members.remove(rest[2])) throw notFound()
                call.empty(204)
            }
            else -> throw notFound()
        }
    }

    private fun groupsRoute(call: Call, rest: List<String>) {
        when {
            rest.isEmpty() && call.method == "GET" -> page(call, listOf(group))
            rest.size == 1 && call.method == "GET" -> call.json(200, if (rest[0] == groupId) group else throw notFound())
            else -> throw notFound()
        }
    }

    // ---- Files ------------------------------------------------------------------------------------

    private fun fileName(call: Call): String? =
        Regex("filename=\"([^\"]*)\"").find(call.header("Content-Disposition").orEmpty())?.groupValues?.get(1)?.ifEmpty { null }

    private fun storeFile(doc: JSONObject, name: String, mimeType: String, bytes: ByteArray): JSONObject {
        val meta = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("document_id", doc.getString("id"))
            .put("mime_type", mimeType)
            .put("file_name", name)
            .put("size", bytes.size)
            .put("created", stamp())
            .put("filehash", sha1(bytes))
        files[meta.getString("id")] = StoredFile(meta, bytes)
        doc.put("file_attached", true)
        return meta
    }

    private fun filesRoute(call: Call, rest: List<String>) {
        val m = call.method
        when {
            rest.isEmpty() && m == "GET" -> {
                val documentId = call.param("document_id")
                val groupId = call.param("group_id")
                page(call, files.values.map { it.meta }.filter { meta ->
                    val docId = meta.getString("document_id")
                    (documentId == null || docId == documentId) &&
                        (groupId == null || (documents[docId] ?: trash[docId])?.optString("group_id") == groupId)
                })
            }
            rest.isEmpty() && m == "POST" -> {
                val link = call.header("Link").orEmpty()
                val documentId = Regex("<([^>]*)>\\s*;\\s*rel=\"?document\"?").find(link)?.groupValues?.get(1)
                    ?.trimEnd('/')?.substringAfterLast('/')
                    ?: throw badRequest("Link header naming the document is required")
                val doc = documents[documentId] ?: throw badRequest("document $documentId not found")
                val name = fileName(call) ?: throw badRequest("Content-Disposition with a filename is required")
                val mime = call.header("Content-Type")?.substringBefore(';')?.trim() ?: "application/octet-stream"
                if (call.body.isEmpty()) throw badRequest("empty file")
                doc.put("last_modified", stamp())
                val meta = storeFile(doc, name, mime, call.body)
                call.json(201, meta, mapOf("Location" to "${call.origin}/mendeley/files/${meta.getString("id")}"))
            }
            rest.size == 1 && m == "GET" -> {
                if (rest[0] !in files) throw notFound()
                call.redirect(303, "${call.origin}/mendeley-storage/${rest[0]}")
            }
            rest.size == 1 && m == "DELETE" -> {
                val file = files.remove(rest[0]) ?: throw notFound()
                val docId = file.meta.getString("document_id")
                if (files.values.none { it.meta.getString("document_id") == docId }) {
                    (documents[docId] ?: trash[docId])?.put("file_attached", false)
                }
                call.empty(204)
            }
            else -> throw notFound()
        }
    }

    // ---- Annotations ----------------------------------------------------------------------------

    private fun groupOf(documentId: String?): String? =
        documentId?.let { (documents[it] ?: trash[it])?.optString("group_id")?.ifEmpty { null } }

    private fun annotationsRoute(call: Call, rest: List<String>) {
        val m = call.method
        when {
            rest.isEmpty() && m == "GET" -> {
                val documentId = call.param("document_id")
                val groupId = call.param("group_id")
                val inScope = { a: JSONObject ->
                    if (documentId != null) a.optString("document_id") == documentId
                    else groupOf(a.optString("document_id")) == groupId
                }
                call.param("deleted_since")?.let { since ->
                    val after = parseInstant(since) ?: throw badRequest("deleted_since is not a date")
                    return page(call, deletedAnnotations.values
                        .filter { inScope(it) && parseInstant(it.optString("deleted"))!!.isAfter(after) }
                        .map { JSONObject().put("id", it.getString("id")) })
                }
                val modifiedSince = call.param("modified_since")?.let { parseInstant(it) ?: throw badRequest("modified_since is not a date") }
                page(call, annotations.values.filter {
                    inScope(it) && (modifiedSince == null || parseInstant(it.optString("last_modified"))!!.isAfter(modifiedSince))
                })
            }
            rest.isEmpty() && m == "POST" -> {
                val body = call.jsonObject()
                val documentId = body.optString("document_id")
                if (documentId !in documents) throw badRequest("document_id does not name a document")
                if (body.optString("type").isBlank()) throw badRequest("type is required")
                val now = stamp()
                val annotation = JSONObject(body.toString())
                    .put("id", UUID.randomUUID().toString())
                    .put("profile_id", profileId)
                    .put("created", now)
                    .put("last_modified", now)
                if (!annotation.has("privacy_level")) annotation.put("privacy_level", "private")
                annotations[annotation.getString("id")] = annotation
                call.json(201, annotation, mapOf("Location" to "${call.origin}/mendeley/annotations/${annotation.getString("id")}"))
            }
            rest.size == 1 -> {
                val annotation = annotations[rest[0]] ?: throw notFound()
                when (m) {
                    "GET" -> call.json(200, annotation)
                    "PATCH" -> {
                        val patch = call.jsonObject()
                        for (key in patch.keys()) if (key !in READ_ONLY && key != "document_id") annotation.put(key, patch.get(key))
                        annotation.put("last_modified", stamp())
                        call.json(200, annotation)
                    }
                    "DELETE" -> {
                        annotations.remove(rest[0])
                        deletedAnnotations[rest[0]] = JSONObject().put("id", rest[0])
                            .put("document_id", annotation.optString("document_id")).put("deleted", stamp())
                        call.empty(204)
                    }
                    else -> throw Refusal(405, "method not allowed\n")
                }
            }
            else -> throw notFound()
        }
    }

    // ---- Paging ---------------------------------------------------------------------------------

    /** One page of [rows] by `limit` (default 20, at most 500) and this stand-in's own `start`. */
    private fun page(call: Call, rows: List<JSONObject>) {
        val limit = (call.param("limit")?.toIntOrNull() ?: 20).coerceIn(1, 500)
        val start = (call.param("start")?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val slice = rows.drop(start).take(limit)
        val headers = linkedMapOf("Mendeley-Count" to rows.size.toString())
        if (start + limit < rows.size) headers["Link"] = "<${call.withParam("start", (start + limit).toString())}>; rel=\"next\""
        call.json(200, JSONArray(slice), headers)
    }

    companion object {
        /** The first account's sign-in name; the sign-in form offers it. */
        const val FIRST_USER = "reader"
        const val PROFILE_ID = "5a1e0c3b-0000-4000-8000-000000000001"
        const val GROUP_ID = "6b2f1d4c-0000-4000-8000-000000000002"

        private val READ_ONLY = setOf("id", "created", "last_modified", "profile_id", "file_attached")

        private val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        private fun sha1(bytes: ByteArray) = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

package com.bradania.desktop.plugin

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URI
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Zotero library relay: forwards a paired reader's requests to the local Zotero Web API
 * on this host. It only issues GET requests, and answers only while the host's `library`
 * toggle ([HostPrefs.libraryOn] by default) is on.
 *
 * Byte transfer is ranged: [OP_FILE] reads only the requested window of the file off disk.
 */
public class LibraryPlugin(
    private val enabled: () -> Boolean = { HostPrefs.libraryOn },
    private val localApiBase: String = DEFAULT_LOCAL_API,
    private val cacheDir: File = File(System.getProperty("java.io.tmpdir"), "bradania-library-relay"),
    private val clock: () -> Long = System::currentTimeMillis,
) : Plugin {

    override val manifest: PluginManifest =
        PluginManifest(
            id = "com.bradania.library",
            version = "1.0.0",
            services = listOf(NAME to VERSION),
            permissions = listOf("zotero-local-api"),
        )

    override fun services(): List<PluginService> = listOf(service)

    /** `group-key` (or `user-key`) → located file and when it was located. */
    private val located = HashMap<String, Pair<File, Long>>()

    /** Blocking client for the local API. */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val service = object : PluginService {
        override val name = NAME
        override val version = VERSION

        // The caller-less overload always refuses, so every accepted request needs a known device.
        override fun handle(request: JSONObject): JSONObject = refused("not for this caller")

        override fun handle(request: JSONObject, caller: PairedDevices.Device?): JSONObject {
            // Only a paired reader can reach the library; any other caller is refused.
            if (caller?.role != "reader") return refused("not for this caller")
            // The toggle is read on every request, so switching it off takes effect without
            // restarting the plugin.
            if (!enabled()) return refused("off")
            return when (request.optString("op")) {
                OP_STATUS -> status()
                OP_FILE -> file(request)
                OP_ITEMS -> items(request)
                else -> refused("unknown op")
            }
        }
    }

    /** Is the local Zotero reachable, and which library version it reports. */
    internal fun status(): JSONObject = try {
        get("/users/0/items?limit=1&format=versions").use { response ->
            if (!response.isSuccessful) return JSONObject().put("zotero", false)
            JSONObject().put("zotero", true).apply {
                // The version is added only when the header parses as an integer; otherwise the
                // reply carries just the reachability flag.
                response.header("Last-Modified-Version")?.trim()?.toIntOrNull()
                    ?.let { put("libraryVersion", it) }
            }
        }
    } catch (e: IOException) {
        JSONObject().put("zotero", false)
    }

    /** A window of an attachment's file, read off disk. */
    internal fun file(request: JSONObject): JSONObject {
        val key = request.optString("key")
        if (!KEY.matches(key)) return refused("bad key")
        // An empty group means the user's own library, stored in the cache under the "user" owner.
        val scope = request.optString("group").ifEmpty { null }
        if (scope != null && !GROUP.matches(scope)) return refused("bad group")

        val offset = request.optLong("offset", 0)
        val length = request.optInt("length", MAX_CHUNK)
        // Length is bounded by MAX_CHUNK so one reply holds at most 256 KiB before Base64 grows it
        // by a third.
        if (offset < 0 || length <= 0 || length > MAX_CHUNK) return refused("bad range")

        val found = try {
            locatedFile(key, scope)
        } catch (e: IOException) {
            return refused("zotero")
        }
        val file = found ?: return refused("not_found")
        val total = file.length()
        val start = offset.coerceAtMost(total)
        // Clamping start to total keeps count non-negative, so an offset past the end yields an
        // empty window with the real total. Example: total 300000, offset 262144, length 262144
        // gives count 37856.
        val count = minOf(length.toLong(), total - start).toInt()
        val bytes = ByteArray(count)
        // With count 0 the file is never opened, so an empty file or end-of-file request returns
        // an empty data string.
        if (count > 0) RandomAccessFile(file, "r").use {
            it.seek(start)
            it.readFully(bytes)
        }
        return JSONObject()
            .put("total", total)
            .put("data", Base64.getEncoder().encodeToString(bytes))
    }

    /** A library listing, forwarded with the response headers the reader paginates by. */
    internal fun items(request: JSONObject): JSONObject {
        val path = request.optString("path")
        // A query string may only arrive through the encoded query object, and ".." is rejected so
        // the path stays under the library roots, whether the dots are literal or percent-encoded.
        if ((!path.startsWith("/users/") && !path.startsWith("/groups/")) ||
            path.replace("%2e", ".", ignoreCase = true).contains("..") || path.contains("?")
        ) {
            return refused("bad path")
        }
        // The local API serves the user's own library at `/users/0`, so any user number
        // is rewritten to it before the request is made.
        val local = path.replace(USER_PREFIX, "/users/0/")
        val query = request.optJSONObject("query")?.let { params ->
            params.keys().asSequence()
                .joinToString("&") { "${encode(it)}=${encode(params.optString(it))}" }
        }
        val target = if (query.isNullOrEmpty()) local else "$local?$query"
        return try {
            get(target).use { response ->
                val headers = JSONObject()
                // Only these headers are relayed; the reader paginates with Total-Results and Link
                // and tracks changes with Last-Modified-Version.
                for (name in listOf("Last-Modified-Version", "Total-Results", "Link")) {
                    response.header(name)?.let { headers.put(name, it) }
                }
                JSONObject()
                    .put("status", response.code)
                    .put("headers", headers)
                    .put("body", response.body.string())
            }
        } catch (e: IOException) {
            refused("zotero")
        }
    }

    /**
     * The bytes of an attachment, found through `/file/view/url`. Zotero answers that
     * with a `file:` URL for a stored attachment and with a web URL for a linked one;
     * only the former has bytes here to read, so anything else is not found.
     */
    private fun locatedFile(key: String, group: String?): File? {
        val owner = group ?: "user"
        val id = "$owner-$key"
        // The cache lock is released before the network call, so two callers may both query Zotero
        // for the same key; the later write simply wins.
        synchronized(located) {
            // A cached entry is reused only while younger than CACHE_MS and while the file still
            // exists; otherwise Zotero is asked again.
            located[id]?.takeIf { (file, at) -> clock() - at < CACHE_MS && file.isFile }
                ?.let { return it.first }
        }
        val base = if (group != null) "/groups/$group" else "/users/0"
        get("$base/items/$key/file/view/url").use { response ->
            if (response.code == 404) return null
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val found = fileAt(response.body.string().trim())
            // Only hits are cached; a not-found answer is asked again on every request.
            if (found != null) synchronized(located) { located[id] = found to clock() }
            return found
        }
    }

    @Throws(IOException::class)
    internal fun locate(key: String, group: String?): File? = locatedFile(key, group)

    /** A `file:` URL's target, or null for anything Zotero answered that names no local file. */
    internal fun fileAt(text: String): File? {
        if (!text.startsWith("file:")) return null
        // A malformed URI yields null rather than an exception, and a path that is not a regular
        // file counts as not found.
        return runCatching { File(URI(text)) }.getOrNull()?.takeIf { it.isFile }
    }

    private fun get(pathAndQuery: String) = http.newCall(
        Request.Builder()
            .url(localApiBase.trimEnd('/') + pathAndQuery)
            .header("Zotero-API-Version", "3")
            .get()
            .build()
    ).execute()

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun refused(reason: String): JSONObject = JSONObject().put("error", reason)

    public companion object {
        public const val NAME: String = "library"
        public const val VERSION: Int = 1

        public const val OP_STATUS: String = "status"
        public const val OP_FILE: String = "file"
        public const val OP_ITEMS: String = "items"

        /** The local Zotero Web API on this host. */
        public const val DEFAULT_LOCAL_API: String = "http://127.0.0.1:23119/api"

        /** Largest window one request may ask for. */
        public const val MAX_CHUNK: Int = 256 * 1024

        /** How long a located file is reused before Zotero is asked again. */
        public const val CACHE_MS: Long = 10 * 60_000L

        // Item keys and group ids are interpolated into a URL path, so they are limited
        // to alphanumerics and digits; USER_PREFIX rewrites only the user number.
        private val KEY = Regex("[A-Za-z0-9]{1,32}")
        private val GROUP = Regex("[0-9]{1,12}")
        private val USER_PREFIX = Regex("^/users/[0-9]+/")
    }
}

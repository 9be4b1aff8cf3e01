/*
 * Serves library reads from a nearer Zotero connection instead of the regular transport, when one
 * is configured and can answer. A caller first asks answers() for a yes or no, or calls relayed()
 * directly. relayed() rejects the nearer reply when its library version trails the requested since
 * cursor, and removes that version header before returning it. Separately, a shared line-down
 * deadline is kept, set for LINE_DOWN_MS by noteLineDown and reset by clearLineDown. Both the
 * provider and the deadline are volatile and may be read from any thread.
 */
package com.bradania.zotero.zotero

import com.bradania.zotero.observability.DiagnosticLog
import okhttp3.Headers
import java.io.File
import java.io.IOException

internal object ZoteroReadRelay {
    @Volatile var provider: Provider? = null
    @Volatile private var downUntil: Long = 0L
    /**
     * The deadline is absolute wall-clock time. Called at t, lineDown reads true until t + 60000
     * ms, unless clearLineDown runs earlier.
     */
    fun noteLineDown() { downUntil = System.currentTimeMillis() + ZoteroRetryPolicy.LINE_DOWN_MS }
    fun clearLineDown() { downUntil = 0L }
    val lineDown: Boolean get() = System.currentTimeMillis() < downUntil

    internal fun answers(method: String, path: String): Boolean =
        method.equals("GET", ignoreCase = true) && isRelayableRead(path) && provider?.available() == true

    /**
     * "/users/1/items" qualifies, while "/users/1/items/AB/file" and
     * "/groups/2/items/AB/file/view" do not. So attachment transfers never go through this relay.
     */
    fun isRelayableRead(path: String): Boolean =
        (path.startsWith("/users/") || path.startsWith("/groups/")) &&
            !path.endsWith("/file") && !path.contains("/file/")

    /**
     * The nearer Zotero's reply without its version header, or null when it cannot serve the read.
     */
    internal fun relayed(
        method: String,
        path: String,
        query: List<Pair<String, String>>,
    ): ZoteroTransport.Reply? {
        if (!method.equals("GET", ignoreCase = true) || !isRelayableRead(path)) return null
        // Reads the volatile field once, so the availability check and the get call use the same
        // provider even if it is replaced meanwhile.
        val nearer = provider
        if (nearer == null || !nearer.available()) return null
        val answer = try {
            nearer.get(path, query)
        } catch (error: IOException) {
            DiagnosticLog.record("transfer-pc", "read $path · the nearer Zotero did not answer (${error::class.java.simpleName})")
            return null
        }
        // Last-Modified-Version is the library cursor, and a cursor must never move backwards.
        val since = query.firstOrNull { it.first == "since" }?.second?.toIntOrNull()
        val version = answer.headers.entries.firstOrNull { it.key.equals(VERSION_HEADER, true) }
            ?.value?.trim()?.toIntOrNull()
        // With since=120 and version 118 the reply is dropped and null returned. If either value
        // is missing or non-numeric, the check is skipped and the reply passes.
        if (since != null && version != null && version < since) {
            DiagnosticLog.record("transfer-pc", "read $path · the nearer Zotero is behind ($version < $since)")
            return null
        }
        val headers = Headers.Builder().apply {
            // The nearer Zotero's library version is not passed on.
            for ((name, value) in answer.headers) if (!name.equals(VERSION_HEADER, true)) add(name, value)
        }.build()
        DiagnosticLog.record("transfer-pc", "read $path · answered by the nearer Zotero (HTTP ${answer.status})")
        return ZoteroTransport.Reply(answer.status, headers, answer.body, true)
    }

    private const val VERSION_HEADER = "Last-Modified-Version"

    class Answer(val status: Int, val headers: Map<String, String>, val body: String)

    /** The connection to the nearer Zotero library. Null until one is configured. */
    interface Provider {
        fun available(): Boolean

        @Throws(IOException::class)
        fun get(path: String, query: List<Pair<String, String>>): Answer

        /** The attachment's bytes, written to [destination]. */
        @Throws(IOException::class)
        fun file(key: String, groupId: String?, destination: File)
    }
}

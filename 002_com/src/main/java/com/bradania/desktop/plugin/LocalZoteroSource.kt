/*
 * Serves read requests and file downloads from the local library through the plugin host instead
 * of the network. get packs the path and query into a single JSON request for library.items and
 * turns the JSON reply back into an Answer. file copies the attachment that library.locate finds.
 */
package com.bradania.desktop.plugin

import com.bradania.zotero.zotero.ZoteroReadRelay

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

import org.json.JSONObject

/**
 * The nearer Zotero for [ZoteroReadRelay]: the Zotero running on this computer, reached through
 * the plugin host's [library] (its local API). Available only while the library plugin is on and
 * that Zotero answers.
 */
internal class LocalZoteroSource(private val library: LibraryPlugin) : ZoteroReadRelay.Provider {

    override fun available(): Boolean =
        HostPrefs.libraryOn && library.status().optBoolean("zotero", false)

    override fun get(path: String, query: List<Pair<String, String>>): ZoteroReadRelay.Answer {
        val params = JSONObject()
        // If a query name repeats, only its last value is kept, because JSONObject.put overwrites.
        for ((name, value) in query) params.put(name, value)
        val reply = library.items(JSONObject().put("path", path).put("query", params))
        // A non-empty error field is thrown as an IOException before status is read. A reply that
        // lacks status throws from getInt.
        reply.optString("error").takeIf { it.isNotEmpty() }?.let { throw IOException("local Zotero: $it") }
        val headers = reply.optJSONObject("headers")
        return ZoteroReadRelay.Answer(
            reply.getInt("status"),
            headers?.keys()?.asSequence()?.associateWith { headers.optString(it) } ?: emptyMap(),
            reply.optString("body"),
        )
    }

    override fun file(key: String, groupId: String?, destination: File) {
        val found = library.locate(key, groupId) ?: throw FileNotFoundException("not in the local Zotero")
        destination.parentFile?.mkdirs()
        found.copyTo(destination, overwrite = true)
    }
}

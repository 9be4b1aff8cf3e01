package com.bradania.zotero.filesync

import android.content.Context

import java.time.Instant

import org.json.JSONObject

/**
 * JSON of Files-settings, WebDAV health and linked-files state for the diagnostics bundle.
 * Secrets appear only as boolean presence (`passwordStored`); the server URL never appears.
 * `linkedFiles` carries the provider id but never a path or file name.
 */
object FileSyncDiagnostics {
    fun json(context: Context, userId: String): JSONObject {
        val state = WebDavAccounts.state(context, userId)
        val settings = state.settings
        val linked = LinkedFilesStore(context, userId)
        val base = linked.base
        // Only booleans, counts, enum wires and the provider id go in, so the bundle stays free of
        // the URL, password and file paths.
        return JSONObject()
            .put("mode", settings.mode.wire)
            .put(
                "webdav",
                JSONObject()
                    .put("serverSet", settings.hasServer)
                    .put("passwordStored", state.hasPassword)
                    .putOpt("scheme", if (settings.hasServer) settings.scheme.wire else null)
                    .putOpt("serverKind", settings.server?.kind?.wire)
                    .put("verified", settings.verified)
                    .putOpt("verifiedAt", settings.verifiedAt?.let { Instant.ofEpochMilli(it).toString() }),
            )
            .put(
                "linkedFiles",
                JSONObject()
                    .put("baseChosen", base != null)
                    .putOpt("provider", base?.let { LinkedFiles.provider(it).wire })
                    .put("readerOnThisPlatform", LinkedFiles.access != null)
                    .put("rules", linked.rules.size)
                    .put("handLinks", linked.manualCount)
                    .put("fileLinks", linked.fileLinkCount),
            )
    }
}

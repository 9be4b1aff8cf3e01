/*
 * Keeps a per-profile map from file id to a JSON record of the document id, file hash and optional
 * title, group, web-snapshot flag and renderer, stored in private SharedPreferences. Writes go
 * through record and remove, which use apply and so persist asynchronously. Reads go through entry
 * and entries, which parse each stored string back into an Entry.
 */
package com.bradania.mendeley.sync

import android.content.Context
import android.content.SharedPreferences
import com.bradania.mendeley.mendeley.AccountStore
import org.json.JSONObject

class SyncCatalog(context: Context, profileId: String = AccountStore.activeIdOrAnonymous) {
    private val prefs = context.getSharedPreferences(
        AccountStore.prefsName("sync_catalog", profileId), Context.MODE_PRIVATE,
    )

    data class Entry(
        val fileId: String,
        val documentId: String,
        val filehash: String,
        val title: String? = null,
        val groupId: String? = null,
        val webSnapshot: Boolean = false,
        val renderer: Int? = null,
    ) {
        // Web snapshots are the only entries kept off Mendeley; every other entry counts as sent.
        val sendsToMendeley: Boolean get() = !webSnapshot
    }

    fun record(fileId: String, documentId: String, filehash: String, title: String? = null, groupId: String? = null) =
        record(Entry(fileId, documentId, filehash, title, groupId))

    fun record(entry: Entry) {
        val json = JSONObject()
            .put("documentId", entry.documentId)
            .put("filehash", entry.filehash)
        // Null optional fields and a false snapshot flag are left out of the JSON, so parse falls
        // back to null or false for them.
        entry.title?.let { json.put("title", it) }
        entry.groupId?.let { json.put("groupId", it) }
        if (entry.webSnapshot) json.put("webSnapshot", true)
        entry.renderer?.let { json.put("renderer", it) }
        prefs.edit().putString(entry.fileId, json.toString()).apply()
    }

    fun remove(fileId: String) {
        prefs.edit().remove(fileId).apply()
    }

    fun entry(fileId: String): Entry? =
        prefs.all[fileId]?.let { it as? String }?.let { parse(fileId, it) }

    fun entries(): List<Entry> = prefs.all.mapNotNull { (fileId, raw) ->
        (raw as? String)?.let { parse(fileId, it) }
    }

    /**
     * Returns null instead of throwing when the string is not valid JSON or lacks documentId or
     * filehash. An empty stored title or groupId also reads back as null.
     */
    private fun parse(fileId: String, raw: String): Entry? =
        runCatching {
            val json = JSONObject(raw)
            Entry(
                fileId = fileId,
                documentId = json.getString("documentId"),
                filehash = json.getString("filehash"),
                title = json.optString("title").takeIf { it.isNotEmpty() },
                groupId = json.optString("groupId").takeIf { it.isNotEmpty() },
                webSnapshot = json.optBoolean("webSnapshot", false),
                renderer = if (json.has("renderer")) json.optInt("renderer") else null,
            )
        }.getOrNull()
}

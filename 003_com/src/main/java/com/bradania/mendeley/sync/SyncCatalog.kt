/*
 * Stores one JSON record per file id in a per-account SharedPreferences file, holding the document
 * id, filehash and optional title and group. record writes or replaces an entry, remove drops it,
 * and entries reads them all back, skipping any that fail to parse.
 */
package com.bradania.mendeley.sync

import android.content.Context
import android.content.SharedPreferences
import com.bradania.mendeley.mendeley.AccountStore
import org.json.JSONObject

/**
 * Records the filehash (and optional title and group) of each synced document's file.
 *
 * Keyed by file id.
 */
class SyncCatalog(context: Context, profileId: String = AccountStore.activeIdOrAnonymous) {
    data class Entry(
        val fileId: String,
        val documentId: String,
        val filehash: String,
        val title: String? = null,
        val groupId: String? = null,
    )

    // One preferences file per account.
    private val prefs: SharedPreferences = context.getSharedPreferences(
        AccountStore.prefsName("sync_catalog", profileId), Context.MODE_PRIVATE,
    )

    fun record(fileId: String, documentId: String, filehash: String, title: String? = null, groupId: String? = null) {
        /**
         * Null title or groupId keys are left out, and recording an existing file id replaces its
         * whole entry.
         */
        prefs.edit().putString(fileId, JSONObject().put("documentId", documentId).put("filehash", filehash)
            .apply { title?.let { put("title", it) }; groupId?.let { put("groupId", it) } }.toString()).apply()
    }

    fun remove(fileId: String) {
        prefs.edit().remove(fileId).apply()
    }

    fun entries(): List<Entry> = prefs.all.mapNotNull { (fileId, json) ->
        runCatching {
            // A value that isn't a string, or one missing documentId or filehash, throws here and
            // runCatching drops that entry.
            val o = JSONObject(json as String)
            // An absent title or groupId comes back from optString as empty, which ifEmpty turns
            // back into null.
            Entry(fileId, o.getString("documentId"), o.getString("filehash"),
                o.optString("title").ifEmpty { null }, o.optString("groupId").ifEmpty { null })
        }.getOrNull()
    }
}

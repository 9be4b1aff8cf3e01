/*
 * Keeps one record of a pending document add in a private SharedPreferences file named through
 * AccountStore.prefsName from the user id, so the add can be retried later. The pending property
 * rebuilds the record from separate keys on each read and rewrites every key on each set. The
 * clear and update methods act only when the stored id matches theirs, so they never wipe or
 * overwrite a different document's record.
 */
package com.bradania.zotero.sync

import android.content.Context
import android.content.SharedPreferences
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Persists the data needed to retry adding a picked document to Zotero.
 */
class PendingAddStore(context: Context, userId: String = AccountStore.activeIdOrAnonymous) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(AccountStore.prefsName("pending_add", userId), Context.MODE_PRIVATE)

    data class Pending(
        val id: String,
        val groupId: String?,
        val fileId: String? = null,
        val workId: String? = null,
        val attachmentKey: String? = null,
        val stage: String? = null,
        val mtimeMs: Long? = null,
    ) {
        // True only when stage maps through PdfAddStage.of to a stage flagged isWebDav; a null or
        // unknown stage gives false.
        val isWebDav: Boolean get() = ZoteroClient.PdfAddStage.of(stage)?.isWebDav == true
        // Resuming needs a WebDAV stage plus the attachment key, work id and modification time;
        // without any of these the add cannot resume.
        val canResume: Boolean
            get() = isWebDav && attachmentKey != null && workId != null && mtimeMs != null
    }

    /** Null when nothing is pending; setting null clears every key. */
    var pending: Pending?
        get() {
            // A missing or empty id means nothing is pending, and the other keys are then ignored.
            val id = prefs.getString(KEY_ID, null)?.takeIf { it.isNotEmpty() } ?: return null
            // Empty strings read back as null, and a stored time of 0 or less reads as null,
            // mirroring the setter, which removes those keys.
            return Pending(
                id = id,
                groupId = prefs.getString(KEY_GROUP, null)?.takeIf { it.isNotEmpty() },
                fileId = prefs.getString(KEY_FILE, null)?.takeIf { it.isNotEmpty() },
                workId = prefs.getString(KEY_WORK, null)?.takeIf { it.isNotEmpty() },
                attachmentKey = prefs.getString(KEY_ATTACHMENT, null)?.takeIf { it.isNotEmpty() },
                stage = prefs.getString(KEY_STAGE, null)?.takeIf { it.isNotEmpty() },
                mtimeMs = prefs.getLong(KEY_MTIME, 0L).takeIf { it > 0L },
            )
        }
        set(value) {
            val editor = prefs.edit()
            if (value == null) {
                // Removes every key, so the next read returns null.
                KEYS.forEach(editor::remove)
            } else {
                editor.putString(KEY_ID, value.id)
                // Null or empty values remove their key, so values left by an earlier record do
                // not leak into this one.
                editor.putOrRemove(KEY_GROUP, value.groupId)
                editor.putOrRemove(KEY_FILE, value.fileId)
                editor.putOrRemove(KEY_WORK, value.workId)
                editor.putOrRemove(KEY_ATTACHMENT, value.attachmentKey)
                editor.putOrRemove(KEY_STAGE, value.stage)
                if (value.mtimeMs == null) editor.remove(KEY_MTIME)
                else editor.putLong(KEY_MTIME, value.mtimeMs)
            }
            editor.apply()
        }

    /** Clear pending entry iff it matches [id]. */
    fun clear(id: String) {
        // With "b" pending, clear("a") leaves "b" in place.
        if (pending?.id == id) pending = null
    }

    /** Replace the pending add only when it has the same id as [value]. */
    fun update(value: Pending) {
        // Never creates a record: with nothing pending, this returns without writing.
        if (pending?.id != value.id) return
        pending = value
    }

    private fun SharedPreferences.Editor.putOrRemove(key: String, value: String?) {
        if (value.isNullOrEmpty()) remove(key) else putString(key, value)
    }

    private companion object {
        const val KEY_ID = "documentId"
        const val KEY_GROUP = "groupId"
        const val KEY_FILE = "fileId"
        const val KEY_WORK = "workId"
        const val KEY_ATTACHMENT = "attachmentKey"
        const val KEY_STAGE = "stage"
        const val KEY_MTIME = "mtime"

        /**
         * Must list every key the setter writes, or setting pending to null leaves that key
         * behind.
         */
        val KEYS = listOf(KEY_ID, KEY_GROUP, KEY_FILE, KEY_WORK, KEY_ATTACHMENT, KEY_STAGE, KEY_MTIME)
    }
}

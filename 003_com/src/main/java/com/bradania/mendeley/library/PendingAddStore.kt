package com.bradania.mendeley.library

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.bradania.mendeley.mendeley.AccountStore

/**
 * The Mendeley document id of an add still awaiting confirmation, persisted per profile so it
 * survives a process death.
 */
class PendingAddStore(context: Context, profileId: String = AccountStore.activeIdOrAnonymous) {
    /**
     * The file name is derived per profile, so each account keeps its own pending add.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(AccountStore.prefsName("pending_add", profileId), Context.MODE_PRIVATE)

    /**
     * Setting null removes the key instead of storing null, so a cleared add reads back as absent.
     */
    var pendingId: String?
        get() = prefs.getString("documentId", null)
        set(value) = prefs.edit { if (value == null) remove("documentId") else putString("documentId", value) }
}

package com.bradania.zotero.filesync

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

import com.bradania.mendeley.webdav.ServerKind
import com.bradania.mendeley.webdav.ServerUrl
import com.bradania.zotero.zotero.AccountStore

/**
 * Persists the WebDAV file-sync settings in [SharedPreferences].
 *
 * Holds mode, scheme, URL, username and the verification result. The password is not stored here.
 *
 * Missing values read back as defaults.
 */
class WebDavSettingsStore(private val prefs: SharedPreferences) {

    /** Production: per-user `webdav` prefs file. */
    constructor(context: Context, userId: String) : this(
        context.getSharedPreferences(AccountStore.prefsName(PREFS, userId), Context.MODE_PRIVATE)
    )

    /**
     * [verifiedAt] is null when no positive timestamp is stored. [serverKind] is the cached kind
     * of the server, null when unknown.
     */
    data class Settings(
        val mode: FileSyncMode = FileSyncMode.ZOTERO,
        val scheme: ServerUrl.Scheme = ServerUrl.Scheme.HTTPS,
        val url: String = "",
        val username: String = "",
        val verified: Boolean = false,
        val verifiedAt: Long? = null,
        val serverKind: ServerKind? = null,
    ) {
        /** Null when [scheme] and [url] don't parse to a server. */
        val server: ServerUrl? get() = (ServerUrl.parse(scheme, url) as? ServerUrl.Parse.Ok)?.server
        /** The Zotero folder on the server; empty when no server is set. */
        val folder: String get() = server?.zoteroRoot?.toString() ?: ""
        // Needs both a username and a URL that parses; an empty url with a username still counts
        // as no server.
        val hasServer: Boolean get() = username.isNotEmpty() && server != null

        // Leaves out url and username, so logging a Settings doesn't print connection details.
        override fun toString() =
            "Settings(${mode.wire}, ${scheme.wire}, ${serverKind?.wire ?: "none"}, verified=$verified)"
    }

    /**
     * Each get builds a fresh Settings from prefs, so a change made through the setter or
     * dropVerified shows up on the next read, not in Settings copies already handed out.
     */
    var settings: Settings
        get() = Settings(
            mode = FileSyncMode.of(prefs.getString(KEY_MODE, null)),
            scheme = ServerUrl.Scheme.entries.firstOrNull { it.wire == prefs.getString(KEY_SCHEME, null) }
                ?: ServerUrl.Scheme.HTTPS,
            url = prefs.getString(KEY_URL, null) ?: "",
            username = prefs.getString(KEY_USERNAME, null) ?: "",
            verified = prefs.getBoolean(KEY_VERIFIED, false),
            verifiedAt = prefs.getLong(KEY_VERIFIED_AT, 0L).takeIf { it > 0 },
            serverKind = ServerKind.entries.firstOrNull { it.wire == prefs.getString(KEY_KIND, null) },
        )
        // Store the wire string rather than the enum name.
        set(value) {
            // All fields go in one edit, so a reader never sees a new URL paired with the old
            // verified flag.
            prefs.edit {
                putString(KEY_MODE, value.mode.wire)
                putString(KEY_SCHEME, value.scheme.wire)
                putString(KEY_URL, value.url)
                putString(KEY_USERNAME, value.username)
                putBoolean(KEY_VERIFIED, value.verified)
                // A null verifiedAt removes the key instead of writing 0, so the getter's
                // "positive only" rule reads it back as null either way.
                if (value.verifiedAt == null) remove(KEY_VERIFIED_AT) else putLong(KEY_VERIFIED_AT, value.verifiedAt)
                if (value.serverKind == null) remove(KEY_KIND) else putString(KEY_KIND, value.serverKind.wire)
            }
        }

    /** Clears the `verified` flag if it is set. */
    fun dropVerified() {
        // Reads first so an already-clear flag causes no write.
        if (prefs.getBoolean(KEY_VERIFIED, false)) prefs.edit { putBoolean(KEY_VERIFIED, false) }
    }

    /** Wipe the whole prefs file (mode + connection + verification). */
    fun clear() {
        // Also resets mode, which then reads back as ZOTERO.
        prefs.edit { clear() }
    }

    companion object {
        const val PREFS = "webdav"

        private const val KEY_MODE = "mode"
        private const val KEY_SCHEME = "scheme"
        private const val KEY_URL = "url"
        private const val KEY_USERNAME = "username"
        private const val KEY_VERIFIED = "verified"
        private const val KEY_VERIFIED_AT = "verifiedAt"
        private const val KEY_KIND = "serverKind"
    }
}

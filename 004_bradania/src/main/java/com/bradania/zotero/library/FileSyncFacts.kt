package com.bradania.zotero.library

import android.content.Context
import com.bradania.zotero.filesync.FileSyncMode
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.filesync.WebDavHint
import com.bradania.mendeley.webdav.ServerUrl
import com.bradania.zotero.zotero.ZoteroClient

/**
 * The file-sync facts a missing-file explanation depends on: the owning library,
 * the chosen provider, whether WebDAV credentials exist, and per-document signals.
 */
data class FileSyncFacts(
    /** Whether the owning library is the user's own library rather than a group. */
    val myLibrary: Boolean,
    val mode: FileSyncMode,
    /** A WebDAV server URL is configured. */
    val hasServer: Boolean,
    /** A WebDAV password is stored. */
    val hasPassword: Boolean,
    /** Parsed server, if one is configured. */
    val server: ServerUrl?,
    /** The document's PDF is missing from storage (`isPdfMissingFromStorage`). */
    val neverSynced: Boolean = false,
    /** [WebDavHint.applies] for this document, only evaluated in the user's own library. */
    val hintApplies: Boolean = false
) {
    /** WebDAV is the chosen provider for the user's own library. */
    val webDavChosen: Boolean get() = myLibrary && mode == FileSyncMode.WEBDAV

    /** Both a server and a password are configured. */
    val webDavSetUp: Boolean get() = hasServer && hasPassword

    /** A server is configured but no password is stored. */
    val passwordOnlyMissing: Boolean get() = hasServer && !hasPassword

    /** Why the file is not in storage, checked in priority order. */
    val notInStorage: NotInStorage
        get() = when {
            // A document known to be missing from storage outranks every provider state, so this
            // check comes first.
            neverSynced -> NotInStorage.NEVER_SYNCED
            // An unusable WebDAV setup is reported before a missing file, since the server cannot
            // be checked without both server and password.
            webDavChosen && !webDavSetUp -> NotInStorage.WEBDAV_UNUSABLE
            webDavChosen -> NotInStorage.NOT_ON_SERVER
            // Only reached when WebDAV is not the chosen provider; group libraries never set the
            // hint through of().
            hintApplies -> NotInStorage.WEBDAV_HINT
            else -> NotInStorage.ZOTERO_STORAGE
        }

    /**
     * Declaration order matches the priority order of the checks above.
     */
    enum class NotInStorage { NEVER_SYNCED, WEBDAV_UNUSABLE, NOT_ON_SERVER, WEBDAV_HINT, ZOTERO_STORAGE }

    companion object {
        /**
         * Without [doc], `neverSynced` and `hintApplies` stay `false`.
         *
         * [groupId] defaults to the document's group; a null or empty id means the
         * user's own library.
         */
        fun of(
            context: Context,
            userId: String,
            doc: ZoteroClient.RemoteDocument? = null,
            groupId: String? = doc?.groupId
        ): FileSyncFacts {
            // Settings and stored password come from one state read, so the facts agree with each
            // other.
            val state = WebDavAccounts.state(context, userId)
            // A null or empty group id both mean the user's own library.
            val myLibrary = groupId.isNullOrEmpty()
            // For a group library, hintApplies is always false and WebDavHint is never called.
            return FileSyncFacts(
                myLibrary = myLibrary,
                mode = state.settings.mode,
                hasServer = state.settings.hasServer,
                hasPassword = state.hasPassword,
                server = state.settings.server,
                neverSynced = doc?.isPdfMissingFromStorage() ?: false,
                hintApplies = doc != null && myLibrary && WebDavHint.applies(context, userId, doc)
            )
        }
    }
}

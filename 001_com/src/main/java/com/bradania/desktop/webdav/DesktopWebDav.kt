package com.bradania.desktop.webdav

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.bradania.desktop.library.LibraryAdd
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.mendeley.webdav.LocalImportGate
import com.bradania.mendeley.webdav.WebDavBatch
import com.bradania.mendeley.webdav.WebDavFetcher
import com.bradania.mendeley.webdav.WebDavItem
import com.bradania.mendeley.webdav.WebDavProblem
import com.bradania.mendeley.webdav.WebDavSettings

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * The WebDAV wiring the Desktop carries: browse state, per-account folders,
 * sessions and the queued adds.
 */
object DesktopWebDav {

    /** WebDAV imports kept in the inbox; older ones leave the disk. */
    const val INBOX_KEEP = 50

    /** The open browse mode (null when closed). */
    var browse: WebDavBrowseMode? by singletonStateOf<WebDavBrowseMode?>(null)
        /**
         * Only open, close and forget change the mode.
         */
        private set

    /** The batch the queued rows are bound to; cancelled when replaced or forgotten. */
    private var adds: WebDavBatch? = null

    fun open(mode: WebDavBrowseMode) { browse = mode }

    fun close() { browse = null }

    /** Closes browsing and cancels any queued adds. */
    fun forget() {
        browse = null
        // Cancelling here also ends the waits of any rows still bound to this batch.
        adds?.cancel()
        adds = null
    }

    /** The WebDAV settings stored for an account. */
    fun settings(
        context: Context,
        profileId: String = AccountStore.activeIdOrAnonymous
    ): WebDavSettings = WebDavSettings.forAccount(context, profileId)

    /** An account's WebDAV folder. */
    fun folder(context: Context, profileId: String): File =
        File(AccountStore.accountDir(context, profileId), "webdav")

    /** Files fetched from the server. */
    fun inbox(context: Context, profileId: String): File =
        File(folder(context, profileId), "inbox")

    /** In-flight downloads. */
    fun staging(context: Context, profileId: String): File =
        File(folder(context, profileId), "staging")

    /**
     * The account's client, browser, fetcher and opener for its server,
     * built from one settings snapshot; null while no server is set up.
     */
    fun session(
        context: Context,
        profileId: String = AccountStore.activeIdOrAnonymous,
        settings: WebDavSettings = settings(context, profileId),
        gate: LocalImportGate = DesktopImportGate()
    ): WebDavSession? {
        // Without a server there is nothing to connect to, so no session is built.
        val server = settings.server ?: return null
        return WebDavSession(
            server,
            settings,
            inbox(context, profileId),
            staging(context, profileId),
            gate,
        )
    }

    /**
     * Desktop-only sweep: clears staging, and the inbox keeps the newest
     * [INBOX_KEEP] PDFs. Failures are ignored.
     */
    fun sweep(context: Context, profileId: String = AccountStore.activeIdOrAnonymous) {
        // Staging holds only in-flight downloads, so removing it all is expected to leave the
        // inbox untouched.
        runCatching { staging(context, profileId).deleteRecursively() }
        runCatching { trim(inbox(context, profileId), INBOX_KEEP) }
    }

    internal fun trim(dir: File, keep: Int = INBOX_KEEP) {
        // Only regular files ending in .pdf, in any case, count; a null listing means the folder
        // is missing or unreadable, so nothing is trimmed.
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".pdf", ignoreCase = true) } ?: return
        if (files.size <= keep) return
        // Newest by modification time survive; with keep 50 and 53 PDFs, the 3 oldest are deleted
        // and delete failures are ignored.
        files.sortedByDescending { it.lastModified() }.drop(keep).forEach { it.delete() }
    }

    /** Queue the items as one batch, cancelling the previous one. The words are
     *  the caller's description of a failure. */
    fun queueAdds(
        scope: CoroutineScope,
        items: List<WebDavItem>,
        fetcher: WebDavFetcher,
        words: (WebDavProblem.Failure) -> String
    ): List<LibraryAdd.Source> {
        // Cancel before replacing so rows from an earlier batch stop waiting on work that is no
        // longer tracked.
        adds?.cancel()
        val batch = WebDavBatch(scope, items, fetcher::fetch)
        adds = batch
        // Each source awaits its item by index, so the returned list keeps the order of items.
        return items.mapIndexed { index, item ->
            LibraryAdd.Source(item.name) { batch.await(index, words) }
        }
    }
}

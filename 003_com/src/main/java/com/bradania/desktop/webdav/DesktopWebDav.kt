package com.bradania.desktop.webdav

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.bradania.desktop.library.AddSourceFailure
import com.bradania.desktop.library.LibraryAdd
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.webdav.LocalImportGate
import com.bradania.mendeley.webdav.WebDavBatch
import com.bradania.mendeley.webdav.WebDavFetcher
import com.bradania.mendeley.webdav.WebDavItem
import com.bradania.mendeley.webdav.WebDavProblem
import com.bradania.mendeley.webdav.WebDavSettings
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.util.concurrent.CancellationException

/**
 * The desktop wiring of the WebDAV connector: per-account folders, sessions,
 * Inbox upkeep and the browse state.
 *
 * The browse flag lives here so the file menu can ask for a browser and the
 * shell renders that browser inside the content area.
 */
object DesktopWebDav {
    /** The mode of the open browser, or null when none is open. */
    private val browseState = mutableStateOf<WebDavBrowseMode?>(null)

    /**
     * Reading through the state object lets Compose recompose the shell when a browser opens or
     * closes.
     */
    val browse: WebDavBrowseMode? get() = browseState.value

    private fun setBrowse(mode: WebDavBrowseMode?) {
        browseState.value = mode
    }

    private var adds: WebDavBatch? = null

    /** How many PDFs [trim] keeps in the Inbox by default. */
    const val INBOX_KEEP = 50

    fun open(mode: WebDavBrowseMode) = setBrowse(mode)

    fun close() = setBrowse(null)

    /** Stop browsing and cancel the retained add batch. */
    fun forget() {
        setBrowse(null)
        adds?.cancel()
        adds = null
    }

    /**
     * The account's saved WebDAV settings. The profile defaults to the active
     * one.
     */
    fun settings(
        context: Context,
        profileId: String = AccountStore.activeIdOrAnonymous,
    ): WebDavSettings = WebDavSettings.forAccount(context, profileId)

    /**
     * The account's WebDAV folder, parent of `webdav/inbox` and `webdav/staging`.
     */
    fun folder(context: Context, profileId: String): File =
        File(AccountStore.accountDir(context, profileId), "webdav")

    /** Where fetched PDFs land and are listed from, apart from the library folder. */
    fun inbox(context: Context, profileId: String): File =
        File(folder(context, profileId), "inbox")

    /** Where a download lands before its source is resolved. Swept empty ([sweep]). */
    fun staging(context: Context, profileId: String): File =
        File(folder(context, profileId), "staging")

    /**
     * A fresh session for the current connection, or null when no server is set.
     */
    fun session(
        context: Context,
        profileId: String = AccountStore.activeIdOrAnonymous,
        settings: WebDavSettings = this.settings(context, profileId),
        gate: LocalImportGate = DesktopImportGate(),
    ): WebDavSession? {
        // Without a saved server there is nothing to connect to, so no session is built.
        val server = settings.server ?: return null
        return WebDavSession(
            server = server,
            settings = settings,
            inbox = inbox(context, profileId),
            staging = staging(context, profileId),
            gate = gate,
        )
    }

    /**
     * Start-of-session hygiene: empties staging and trims the Inbox, ignoring
     * any failure.
     */
    fun sweep(context: Context, profileId: String = AccountStore.activeIdOrAnonymous) {
        // Each step is wrapped separately so a failed staging delete still lets the Inbox trim
        // run.
        runCatching { staging(context, profileId).deleteRecursively() }
        runCatching { trim(inbox(context, profileId)) }
    }

    /**
     * Keep only the newest [keep] PDFs in the Inbox, judged by file mtime.
     * Only the top level is counted.
     */
    internal fun trim(dir: File, keep: Int = INBOX_KEEP) {
        // A null listing (missing folder or I/O error) returns without deleting; subfolders and
        // non-PDF files are never counted or removed.
        val files = (dir.listFiles { child -> child.isFile && child.name.endsWith(".pdf", true) }
            ?: return).sortedByDescending(File::lastModified)
        // Newest first, so everything past the first keep entries goes: with 53 PDFs and keep 50,
        // the three oldest are deleted. Files with equal mtimes may be kept or dropped in either
        // order.
        files.drop(keep).forEach(File::delete)
    }

    /**
     * Retain the selected items as one download batch and build an add source
     * per item. A new call cancels the previous batch.
     */
    fun queueAdds(
        scope: CoroutineScope,
        items: List<WebDavItem>,
        fetcher: WebDavFetcher,
        words: (WebDavProblem.Failure) -> String,
    ): List<LibraryAdd.Source> {
        // Cancelling before replacing means at most one batch downloads at a time; sources from an
        // earlier call then fail with cancellation.
        adds?.cancel()
        val batch = WebDavBatch(scope, items, fetcher::bytes)
        adds = batch
        return items.mapIndexed { index, item ->
            LibraryAdd.Source(item.name) {
                try {
                    // Each source reads its own slot by list position, so the index must match the
                    // order of items given to the batch.
                    batch.bytes(index)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    // Other failures become an add-source failure carrying the user-facing words,
                    // with the original exception kept as cause.
                    throw AddSourceFailure(words(WebDavProblem.ofDownload(failure)), failure)
                }
            }
        }
    }
}

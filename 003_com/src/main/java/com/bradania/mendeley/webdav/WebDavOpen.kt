package com.bradania.mendeley.webdav

import java.io.File
import java.util.concurrent.CancellationException

/**
 * Opens a WebDAV item for viewing.
 *
 * A copy already on the device is opened without asking [LocalImportGate.mayFetch]:
 * opening it moves no bytes. Only when there is no cached copy does the gate decide
 * whether the item may be fetched. Either way the file must pass
 * [LocalImportGate.mayOpen] before it is handed out.
 *
 * [Result.Opened] means the file may be shown, [Result.Refused] is a quiet
 * no-op from one of the gates, and [Result.Failed] is a download that failed.
 */
class WebDavOpen(
    private val fetcher: WebDavFetcher,
    private val gate: LocalImportGate,
) {

    /** How a `webdav-item:` open came out. See [WebDavOpen]. */
    sealed interface Result {
        /**
         * Opened: [file] is the copy to open, and [reused] is true
         * when it is the cached copy instead of a fresh download.
         */
        class Opened(val file: File, val reused: Boolean) : Result

        /** Quietly declined, nothing opened: the fetch gate or the open gate said no. */
        data object Refused : Result

        /** The download itself failed. */
        class Failed(val failure: WebDavProblem.Failure) : Result
    }

    /**
     * Open the item and return what happened: the cached copy if there is one,
     * otherwise a fresh download when the gate allows fetching.
     */
    suspend fun open(item: WebDavItem): Result {
        // The copy on the device is opened before the fetch gate; the
        // subscription is only checked where bytes actually move, below.
        val cached = fetcher.cached(item)
        if (cached != null) {
            // A failed gate is a quiet no-op, not an error.
            return if (gate.mayOpen(cached)) Result.Opened(cached, reused = true) else Result.Refused
        }

        // Reached only when nothing is cached, so a refused fetch never hides a copy already on
        // the device.
        if (!gate.mayFetch()) return Result.Refused

        val downloaded = try {
            fetcher.download(item)
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a failed download and the
            // caller's scope still sees it.
            throw cancelled
        } catch (e: Exception) {
            // Any other exception from the download becomes a Failed result instead of escaping to
            // the caller.
            return Result.Failed(WebDavProblem.ofDownload(e))
        }

        // A fresh download still has to pass the open gate, so a completed fetch can end as
        // Refused.
        return if (gate.mayOpen(downloaded)) Result.Opened(downloaded, reused = false)
        else Result.Refused
    }
}

package com.bradania.mendeley.webdav

import java.io.File
import java.util.concurrent.CancellationException

/**
 * Opening an item from the WebDAV folder tab.
 *
 *  1. cache hits first — a cached copy is opened without a download, after a
 *     [LocalImportGate.mayOpen] check;
 *  2. [LocalImportGate.mayFetch] must allow anything that isn't cached yet;
 *  3. after the download, [LocalImportGate.mayOpen] is asked again before the file is
 *     handed out.
 */
class WebDavOpen(
    private val fetcher: WebDavFetcher,
    private val gate: LocalImportGate,
) {
    sealed interface Result {
        /** The file is ready to open. [reused] — it came from the cache, no download. */
        class Opened(val file: File, val reused: Boolean) : Result

        /** The gate refused ([LocalImportGate.mayFetch]/[LocalImportGate.mayOpen] false). */
        data object Refused : Result

        class Failed(val failure: WebDavProblem.Failure) : Result
    }

    /**
     * @throws CancellationException when the download is cancelled; it is rethrown
     *  rather than reported as a Failed result.
     */
    suspend fun open(item: WebDavItem): Result {
        // A cache hit returns here whatever mayOpen says, so mayFetch is never consulted for
        // cached items.
        fetcher.cached(item)?.let { file ->
            return if (gate.mayOpen(file)) Result.Opened(file, reused = true) else Result.Refused
        }
        if (!gate.mayFetch()) return Result.Refused
        val file = try {
            fetcher.download(item)
        } catch (c: CancellationException) {
            // Rethrown before the generic catch so a cancelled coroutine stays cancelled instead
            // of turning into a Failed result.
            throw c
        } catch (e: Exception) {
            return Result.Failed(WebDavProblem.ofDownload(e))
        }
        // The downloaded file is checked again; a refusal here still leaves the download done,
        // reported as Refused rather than Failed.
        return if (gate.mayOpen(file)) Result.Opened(file, reused = false) else Result.Refused
    }
}

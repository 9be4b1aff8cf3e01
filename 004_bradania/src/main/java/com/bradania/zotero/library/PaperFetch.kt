package com.bradania.zotero.library

import android.content.Context
import android.util.Log

import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.FirstPaperAllowance
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.filesync.LinkedFileException
import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.filesync.WebDavNotVerified
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.sync.PdfDownloads
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroNotFoundException

import java.util.concurrent.CancellationException

/**
 * Decides and runs the fetch of a paper's PDF:
 *
 *  * **No PDF → stop.** Nothing will download.
 *  * **Already cached → open it.** A cached PDF passes no paywall gate.
 *  * **Not in Storage → stop.** We don't look for a file we were told isn't there.
 *  * **Linked file with nowhere to look → stop.**
 *  * **Need a fetch → open the gate, download, *then* note a free first paper if one was used.**
 */
object PaperFetch {

    /** What a request for a paper's PDF came to. */
    sealed class Outcome {
        /** The PDF is local — open it. */
        data class Ready(val fetched: PdfDownloads.Fetched) : Outcome()

        /** No PDF attachment under the paper. */
        data object NoPdf : Outcome()

        /** The PDF is not in Zotero's file storage. */
        data object NotInStorage : Outcome()

        /** The PDF is a linked file and this device has no base directory to look in. */
        data object LinkedNoBase : Outcome()

        /** The linked file could not be found, or its path was refused as unsafe. */
        data class LinkedNotFound(val fileName: String?) : Outcome()

        /** Access to the linked file's location was not permitted. */
        data object LinkedNoPermission : Outcome()

        /** The WebDAV download failed; [error] says why. */
        data class WebDavFailed(val error: WebDavError) : Outcome()

        /**
         * The WebDAV connection has not been verified ([WebDavNotVerified]); [check] is the result
         * of the check.
         */
        data class WebDavUnverified(val check: ServerCheck.Result) : Outcome()

        /** The paywall gate turned the fetch away. */
        data object Stopped : Outcome()

        /** The fetch failed. */
        data class Failed(val error: Exception) : Outcome()
    }

    /**
     * The fetch decision, separated from the suspensions so it can be read without a coroutine.
     * The checks that need nothing come first; the two lambdas are asked last, and only when needed.
     */
    enum class Gate { NO_PDF, NOT_IN_STORAGE, LINKED_NO_BASE, CACHED, FIRST_PAPER, ENTITLED, STOPPED }

    fun gate(
        hasPdf: Boolean,
        cached: Boolean,
        missingFromStorage: Boolean,
        allowsFirstPaper: () -> Boolean,
        require: () -> Boolean,
        linkedWithoutBase: Boolean = false,
    ): Gate {
        if (!hasPdf) return Gate.NO_PDF
        // Cached comes before the storage and linked checks, so a local copy opens even if the
        // paper is now reported missing from storage or has no base directory.
        if (cached) return Gate.CACHED
        if (missingFromStorage) return Gate.NOT_IN_STORAGE
        // A linked PDF with no base directory on this device can't be read, so it stops before the
        // paywall is asked.
        if (linkedWithoutBase) return Gate.LINKED_NO_BASE
        // Asked lazily, so neither is asked when an earlier check has already decided.
        if (allowsFirstPaper()) return Gate.FIRST_PAPER
        // Paywall.require is asked only when the first-paper allowance said no, so a paper the
        // allowance covers never reaches the paywall.
        return if (require()) Gate.ENTITLED else Gate.STOPPED
    }

    /**
     * [onDownload] fires **before a byte moves** — and only on the paths that download
     * ([Gate.ENTITLED], [Gate.FIRST_PAPER]).
     */
    suspend fun fetch(
        client: ZoteroClient,
        context: Context,
        doc: ZoteroClient.RemoteDocument,
        groupId: String? = doc.groupId,
        onDownload: () -> Unit = {},
    ): Outcome {
        val fileId = doc.fileId
        // Every Boolean argument is evaluated before gate() runs, so the cache lookup and the
        // linked-base check happen even when there is no PDF; only the two lambdas are deferred.
        val gate = gate(
            hasPdf = fileId != null,
            cached = fileId != null && client.cachedFilePath(fileId).exists(),
            missingFromStorage = doc.isPdfMissingFromStorage(),
            allowsFirstPaper = { FirstPaperAllowance.allows(doc.id, BillingStore.entitlements.state, FirstPaperAllowance.fetchedDocumentIds(context)) },
            require = { Paywall.require(Paywall.fetchGate()) },
            linkedWithoutBase = doc.isLinkedPdf && !LinkedFiles.hasSomewhereToLook(context, client.userId, fileId),
        )

        // The when is exhaustive over Gate; a new Gate value must be handled here before this
        // compiles.
        when (gate) {
            Gate.NO_PDF -> return Outcome.NoPdf
            Gate.NOT_IN_STORAGE -> return Outcome.NotInStorage
            Gate.LINKED_NO_BASE -> {
                Analytics.linkedFileResolved(Analytics.LinkedOutcome.NO_BASE)
                return Outcome.LinkedNoBase
            }
            Gate.STOPPED -> return Outcome.Stopped
            // FIRST_PAPER is logged and then falls through to the fetch like ENTITLED.
            Gate.FIRST_PAPER -> Log.d("BradaniaBilling", "gate open allowed: freeFirstPaper doc=${doc.id}")
            // Cached and entitled papers both go to the fetch below, which is expected to return
            // the cached file without a download.
            Gate.CACHED, Gate.ENTITLED -> Unit
        }

        // A cached PDF is not a download.
        if (gate != Gate.CACHED) onDownload()

        // Cancellation is rethrown before the general catch, so a cancelled coroutine stays
        // cancelled instead of being reported as a Failed outcome.
        val fetched = try {
            PdfDownloads.fetch(client, context, doc, groupId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return outcomeOf(e)
        }
        // Noting the free first paper can fail too; that is reported like a failed fetch.
        return try {
            // The allowance is noted only after PdfDownloads.fetch returned, so a failed download
            // does not use up the free first paper.
            if (gate == Gate.FIRST_PAPER) FirstPaperAllowance.noteFetched(context, doc.id)
            Outcome.Ready(fetched)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            outcomeOf(e)
        }
    }

    /**
     * The reason reported for an outcome that is not a file: `not_found` for absence, a classified
     * reason for failures, and null for [Outcome.Ready] and [Outcome.Stopped].
     */
    fun failureReason(outcome: Outcome): String? = when (outcome) {
        // Absence of every kind shares one reason, so it is reported alike whichever check found
        // it.
        Outcome.NoPdf, Outcome.NotInStorage, is Outcome.LinkedNotFound -> "not_found"
        Outcome.LinkedNoBase -> Analytics.FailureReason.NOT_CONFIGURED.wire
        Outcome.LinkedNoPermission -> Analytics.FailureReason.REJECTED.wire
        is Outcome.WebDavFailed -> Analytics.classify(outcome.error).wire
        // A check error is classified; without one the connection counts as not configured.
        is Outcome.WebDavUnverified -> (outcome.check.error
            ?.let(Analytics::classify)
            ?: Analytics.FailureReason.NOT_CONFIGURED).wire
        is Outcome.Failed -> Analytics.classify(outcome.error).wire
        // A paywall stop is not a failure, so it carries no reason.
        Outcome.Stopped -> null
        is Outcome.Ready -> null
    }

    /** Maps an exception from the fetch to the outcome it stands for. */
    internal fun outcomeOf(error: Exception): Outcome = when (error) {
        is ZoteroNotFoundException -> Outcome.NotInStorage
        is LinkedFileException -> when (error.kind) {
            // A missing base directory can also surface from the fetch, when the gate's check
            // passed but resolving the path did not.
            LinkedFileException.Kind.NO_BASE -> Outcome.LinkedNoBase
            LinkedFileException.Kind.NO_PERMISSION -> Outcome.LinkedNoPermission
            // An unsafe path is answered exactly as a missing file is.
            LinkedFileException.Kind.NOT_FOUND, LinkedFileException.Kind.UNSAFE ->
                Outcome.LinkedNotFound(error.fileName)
            // An unreadable linked file is a generic failure, classified later by Analytics from
            // the exception itself.
            LinkedFileException.Kind.UNREADABLE -> Outcome.Failed(error)
        }
        is WebDavError -> Outcome.WebDavFailed(error)
        // An unverified connection is its own outcome, not a Failed.
        is WebDavNotVerified -> Outcome.WebDavUnverified(error.check)
        else -> Outcome.Failed(error)
    }
}

package com.bradania.desktop.workspace

import com.bradania.zotero.library.FileSyncFacts
import com.bradania.zotero.library.PdfWhereabouts
import com.bradania.zotero.observability.Analytics

/**
 * Maps an open failure ([Workspace.Loading.Failed]) onto the shared [PdfWhereabouts] verdict and
 * its guide rows.
 */
internal object OpenFailureWhereabouts {

    /** Map one open failure onto the shared cause kind. */
    fun kind(failure: Workspace.Loading.Failed): PdfWhereabouts.Kind = when (failure.kind) {
        Workspace.OpenFailure.NO_PDF -> PdfWhereabouts.Kind.NO_PDF
        // A generic failure is classified from its error when one is attached; with no error it
        // falls back to OTHER.
        Workspace.OpenFailure.OTHER -> failure.error?.let(PdfWhereabouts::kind) ?: PdfWhereabouts.Kind.OTHER
        // Offline and signed-out failures have no storage-specific guide kind, so they share
        // OTHER.
        Workspace.OpenFailure.OFFLINE, Workspace.OpenFailure.SIGNED_OUT -> PdfWhereabouts.Kind.OTHER
        Workspace.OpenFailure.NOT_IN_STORAGE ->
            if (failure.notInStorage == FileSyncFacts.NotInStorage.NOT_ON_SERVER) {
                PdfWhereabouts.Kind.NOT_ON_SERVER
            } else {
                PdfWhereabouts.Kind.NOT_IN_STORAGE
            }
        Workspace.OpenFailure.WEBDAV_NOT_CONFIGURED ->
            if (failure.notInStorage == FileSyncFacts.NotInStorage.WEBDAV_UNUSABLE) {
                // WebDAV is unusable here: report the file as not in storage.
                PdfWhereabouts.Kind.NOT_IN_STORAGE
            } else {
                PdfWhereabouts.Kind.WEBDAV_SETTINGS
            }
        // Auth, TLS and unverified failures all point the user at the WebDAV settings.
        Workspace.OpenFailure.WEBDAV_AUTH,
        Workspace.OpenFailure.WEBDAV_TLS,
        Workspace.OpenFailure.WEBDAV_UNVERIFIED -> PdfWhereabouts.Kind.WEBDAV_SETTINGS
        // Unreachable and rate-limited servers count as passing conditions, kept apart from
        // settings problems.
        Workspace.OpenFailure.WEBDAV_UNREACHABLE,
        Workspace.OpenFailure.WEBDAV_RATE_LIMITED -> PdfWhereabouts.Kind.WEBDAV_PASSING
        Workspace.OpenFailure.LINKED_NO_BASE -> PdfWhereabouts.Kind.LINKED_NO_BASE
        Workspace.OpenFailure.LINKED_NOT_FOUND -> PdfWhereabouts.Kind.LINKED_NOT_FOUND
        Workspace.OpenFailure.LINKED_NO_PERMISSION -> PdfWhereabouts.Kind.LINKED_NO_PERMISSION
    }

    /** The analytics cause for this failure. */
    fun cause(failure: Workspace.Loading.Failed): Analytics.OpenFailureCause = kind(failure).cause

    /** Whether the failure points at WebDAV storage. */
    private fun webDavLikely(failure: Workspace.Loading.Failed): Boolean =
        failure.webDavHint || PdfWhereabouts.webDavLikely(failure.notInStorage)

    /** The guide rows for this failure, minus what this call site cannot honor (no retry handler →
     *  no "try again"). */
    fun rows(failure: Workspace.Loading.Failed): List<Analytics.OpenGuideChoice> =
        PdfWhereabouts.guide(kind(failure), webDavLikely(failure))
            ?.ways.orEmpty()
            .filter { it != Analytics.OpenGuideChoice.RETRY || failure.retry != null }

    /** The guide for this failure, or null when there is nothing to offer. */
    fun guide(failure: Workspace.Loading.Failed): PdfWhereabouts.Guide? {
        // An empty list of rows means no guide at all, so LATER is never offered on its own.
        val ways = rows(failure)
        // LATER is always added last, after the filtered rows.
        return if (ways.isEmpty()) null else PdfWhereabouts.Guide(cause(failure), ways + Analytics.OpenGuideChoice.LATER)
    }
}

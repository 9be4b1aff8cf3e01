package com.bradania.desktop.reader

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.AnnotationSyncEngine
import com.bradania.mendeley.ink.InkSyncEngine
import com.bradania.mendeley.ink.InkSyncStateStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.sync.SyncCatalog

/**
 * The Mendeley [PaperSyncBackend]: annotations and ink against the
 * account's Mendeley library, mark-read included.
 */
class MendeleyPaperBackend(
    private val paper: OpenPaper,
    private val client: MendeleyClient,
) : PaperSyncBackend {

    /**
     * Throws when the paper has no filehash; callers should check canSyncAnnotations first.
     */
    override suspend fun syncAnnotations(
        doc: ByteArray,
        retryRefused: Boolean,
    ) = AnnotationSyncEngine.forPaper(
        client, paper.documentId, checkNotNull(paper.filehash) { "no filehash" },
        DesktopPlatform.context, client.profileId,
    ).sync(doc, retryRefused)

    override val canSyncAnnotations: Boolean get() = paper.filehash != null

    /**
     * The anonymous profile is reported as no account, so callers treat it as signed out.
     */
    override val accountId: String? get() =
        client.profileId.takeIf { it != "anonymous" }

    override suspend fun syncInk(
        input: InkSyncEngine.Input,
        readingState: InkSyncEngine.ReadingStateShare?,
    ) = InkSyncEngine(
        client, paper.documentId, InkSyncStateStore(DesktopPlatform.context, client.profileId),
        readingState = readingState,
    ).sync(input)

    override suspend fun remoteAnnotationsJson(): String? =
        client.fetchAnnotationsJson(paper.documentId)

    override suspend fun markRead() {
        // Marks the document read on the server; there is no call here that clears it.
        client.setRead(paper.documentId, true)
    }

    companion object {
        /**
         * The Mendeley backend, or null when the paper is local or its
         * catalog entry does not send to Mendeley.
         */
        internal fun forPaper(paper: OpenPaper): PaperSyncBackend? =
            if (paper.isLocal || madeFromWebPage(paper)) null
            else MendeleyPaperBackend(
                paper,
                MendeleyClient(DesktopPlatform.context, AccountStore.activeId),
            )

        /*
         * True when the sync catalog entry for the paper's file does not
         * send to Mendeley; a failure to read the catalog counts as false.
         */
        private fun madeFromWebPage(paper: OpenPaper): Boolean =
            runCatching {
                // The catalog is read under the active id, or the anonymous one when signed out,
                // so a paper added while signed out is still found.
                val entry = SyncCatalog(
                    DesktopPlatform.context,
                    AccountStore.activeIdOrAnonymous,
                ).entry(paper.fileId)
                // A paper with no catalog entry counts as sending to Mendeley, so it still gets
                // the backend.
                entry != null && !entry.sendsToMendeley
            }.getOrDefault(false)
    }
}

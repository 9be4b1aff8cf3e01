/*
 * Syncs a non-local paper through a Mendeley client, building a fresh engine on each call from the
 * paper's document id. Annotation sync also needs the paper's filehash, so callers check
 * canSyncAnnotations first, and ink sync adds a profile-bound state store.
 */
package com.bradania.desktop.reader

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.AnnotationSyncEngine
import com.bradania.mendeley.ink.InkSyncEngine
import com.bradania.mendeley.ink.InkSyncStateStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient

/** The Mendeley cloud [PaperSyncBackend]: delegates the generic engines to the Mendeley-wired
 *  classes. */
class MendeleyPaperBackend(
    private val paper: OpenPaper,
    private val client: MendeleyClient,
) : PaperSyncBackend {
    /**
     * Annotation sync is offered only when a filehash exists, because syncAnnotations throws
     * without one.
     */
    override val canSyncAnnotations: Boolean get() = paper.filehash != null

    /**
     * Throws IllegalStateException when filehash is null, so guard with canSyncAnnotations.
     */
    override suspend fun syncAnnotations(doc: ByteArray): AnnotationSyncEngine.Outcome =
        AnnotationSyncEngine(client, paper.documentId, paper.filehash ?: error("no filehash"))
            .sync(doc = doc)

    /**
     * The ink state store is built from the client's profile id, alongside the optional shared
     * reading state.
     */
    override suspend fun syncInk(
        input: InkSyncEngine.Input,
        readingState: InkSyncEngine.ReadingStateShare?,
    ): InkSyncEngine.Outcome =
        InkSyncEngine(
            client,
            paper.documentId,
            InkSyncStateStore(DesktopPlatform.context, client.profileId),
            readingState,
        ).sync(input)

    override suspend fun remoteAnnotationsJson(): String = client.fetchAnnotationsJson(paper.documentId)

    override suspend fun markRead() {
        client.setRead(documentId = paper.documentId, read = true)
    }

    companion object {
        /**
         * Local papers get no backend (null), and others get a client bound to whichever account
         * id is active at call time.
         */
        fun forPaper(paper: OpenPaper): PaperSyncBackend? =
            if (paper.isLocal) {
                null
            } else {
                MendeleyPaperBackend(
                    paper,
                    MendeleyClient(DesktopPlatform.context, AccountStore.activeId),
                )
            }
    }
}

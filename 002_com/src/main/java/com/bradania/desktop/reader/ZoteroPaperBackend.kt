package com.bradania.desktop.reader

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.AnnotationSyncEngine
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkSyncEngine
import com.bradania.zotero.ink.InkSyncRound
import com.bradania.zotero.pdf.PdfPageHeights
import com.bradania.zotero.reader.ReadingPositionSync
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroSyncContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Zotero-origin [OpenPaper] backed by a `ZoteroClient` for the active account.
 * Local-origin papers return `null` from [forPaper].
 *
 *  - [syncAnnotations] / [syncInk] delegate to `AnnotationSyncEngine` /
 *    `InkSyncRound`.
 *  - Reading position is pulled and pushed through `ReadingPositionSync`;
 *    [markRead] is a no-op.
 *  - [remoteAnnotationsJson] strips Zotero's metadata envelope down to bare
 *    annotation JSON via BradaniaCore.
 *
 * Page heights are opened per sync call and closed when it finishes.
 */
class ZoteroPaperBackend(
    private val paper: OpenPaper,
    private val client: ZoteroClient,
) : PaperSyncBackend {
    /**
     * When documentId equals fileId the attachment is standalone, so no parent item key is passed;
     * a missing filehash becomes an empty string.
     */
    private val context = ZoteroSyncContext(
        client = client,
        itemKey = if (paper.documentId == paper.fileId) null else paper.documentId,
        attachmentKey = paper.fileId,
        filehash = paper.filehash.orEmpty(),
        groupId = paper.groupId,
    )
    private val position = ReadingPositionSync(DesktopPlatform.context, client)

    /**
     * Always true, since every instance has an attachment key to sync against.
     */
    override val canSyncAnnotations: Boolean get() = true

    /** One-shot heights for the attachment's cached PDF. */
    private fun pageHeights(): PdfPageHeights =
        PdfPageHeights.of(client.cachedFilePath(context.attachmentKey))

    /**
     * The heights are closed by use once the sync returns or throws, so each call reads the cached
     * PDF afresh.
     */
    override suspend fun syncAnnotations(
        doc: ByteArray,
        retryRefused: Boolean,
    ): AnnotationSyncEngine.Outcome = pageHeights().use { heights ->
        AnnotationSyncEngine.forPaper(
            client, context.attachmentKey, context.groupId, heights,
            DesktopPlatform.context, client.userId,
        ).sync(doc, retryRefused)
    }

    override suspend fun syncInk(
        input: InkSyncEngine.Input,
        readingState: InkSyncEngine.ReadingStateShare?,
        itemsToo: Boolean,
    ): InkSyncEngine.Outcome = pageHeights().use { heights ->
        InkSyncRound.run(
            client = client,
            appContext = DesktopPlatform.context,
            accountId = client.userId,
            context = context,
            local = input.local,
            readingShare = readingState,
            bypassErasureBreaker = input.bypassErasureBreaker,
            syncItems = itemsToo,
            pageHeights = heights,
        )
    }

    override suspend fun remoteAnnotationsJson(): String {
        // Envelopes are re-wrapped as key, version and data objects before decoding, because that
        // array shape is what the decoder receives.
        val envelopes = client.childItems(context.attachmentKey, "annotation", context.groupId)
        val raw = JSONArray()
        envelopes.forEach { env ->
            raw.put(JSONObject().put("key", env.key).put("version", env.version).put("data", env.data))
        }
        // Strip Zotero's metadata envelope down to bare annotation JSON.
        val decoded = BradaniaCore.zoteroAnnotationsDecode(raw.toString().toByteArray())
        // Decoded bytes become a String in the platform default charset, while the input went
        // through toByteArray, which is UTF-8.
        return String(decoded)
    }

    // Nothing to record for Zotero papers.
    override suspend fun markRead() {}

    /**
     * Null means no remote position is available for this attachment.
     */
    override suspend fun pullPosition(): Int? = position.pull(context)

    override fun lastSeenPosition(): Int? = position.lastSeenPage(context)

    /**
     * pageIndex is passed through unchanged; its range is not checked here.
     */
    override suspend fun pushPosition(pageIndex: Int) =
        position.push(context, pageIndex)

    companion object {
        // Local-origin papers have no Zotero home to sync annotations/position to.
        internal fun forPaper(paper: OpenPaper): PaperSyncBackend? =
            if (paper.isLocal) null
            else ZoteroPaperBackend(paper, ZoteroClient(DesktopPlatform.context, AccountStore.activeId))
    }
}

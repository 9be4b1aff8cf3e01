package com.bradania.desktop.reader

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.library.PdfAttachmentChoice
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient

import java.util.concurrent.CancellationException

/**
 * The PDF attachments this paper offers, loaded with the active account.
 * Answers null on any failure; cancellation is rethrown.
 */
internal suspend fun loadPdfChoiceOptions(paper: OpenPaper): List<PdfAttachmentChoice.Option>? =
    try {
        // The client is built per call, so it uses whichever account is active at that moment.
        PdfAttachmentChoice.load(
            ZoteroClient(DesktopPlatform.context, AccountStore.activeId),
            paper.groupId, paper.documentId,
        )
    } catch (e: CancellationException) {
        // Cancellation must pass through so the calling coroutine stops instead of reading a null
        // as a failed load.
        throw e
    } catch (_: Exception) { null }

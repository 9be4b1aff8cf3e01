package com.bradania.desktop.ai

import com.bradania.desktop.export.FigureTableExtractor
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.PaperSessions
import com.bradania.zotero.ai.PaperCardLocalStore
import com.bradania.zotero.ai.PaperCardMaker
import com.bradania.zotero.ai.PaperCardShelf
import com.bradania.zotero.ai.PaperCardSidecar
import com.bradania.zotero.ai.PaperCardTable
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.PdfiumEngine
import com.bradania.zotero.reading.ReadingAstCache
import com.bradania.zotero.sync.SyncCatalog
import java.io.File

/**
 * Desktop card-surface wiring: the local store on persisted storage, the
 * card keeper and the shelf.
 */
object DesktopPaperCards {
    /** Local card store in the active account's files directory. */
    fun localStore(): PaperCardLocalStore =
        PaperCardLocalStore.at(
            File(
                AccountStore.filesDir(DesktopPlatform.context, AccountStore.activeIdOrAnonymous),
                "paper-cards",
            ),
        )

    /** The card keeper, writing through the sidecar and the local store. */
    fun keeper(): PaperCardSidecar.Keeper =
        PaperCardSidecar.Keeper(
            sidecar = DesktopPaperCardSidecar(DesktopPaperCardPush.queue),
            local = localStore(),
        )

    /** The shelf over the local store. */
    fun shelf(): PaperCardShelf = PaperCardShelf(localStore())

    /** The active library mapped to the desktop's own record of the papers. */
    fun papers(docs: List<ZoteroClient.RemoteDocument>, groupId: String?): List<PaperCardSidecar.Paper> {
        // A client is built even when no account is active; the catalog and cached paths then
        // follow whatever profile that client reports.
        val client = ZoteroClient(DesktopPlatform.context, AccountStore.activeId)
        // Remote documents are matched against the local catalog for the client's profile and the
        // group (the catalog holds every library's entries, a null and an empty group both meaning
        // the personal library), with cached file paths resolved through the client.
        return PaperCardTable.papers(
            documents = docs,
            entries = SyncCatalog(DesktopPlatform.context, client.userId).entries()
                .filter { it.groupId.orEmpty() == groupId.orEmpty() },
            pdfOf = client::cachedFilePath,
        )
    }

    /** Whether any card exists for the active account's cached files. */
    fun hasAnyCard(): Boolean =
        shelf().hasAny(ZoteroClient(DesktopPlatform.context, AccountStore.activeId).cachedFilesDir)
}

fun paperCardGate(): Boolean = Paywall.require(Analytics.PaywallGate.PAPER_CARDS)

/**
 * Paper cards on the desktop: [PaperCardMaker] fed the desktop's own PDFium
 * engine and the AST cache kept in [FigureTableExtractor]'s cache directory.
 */
fun paperCardMaker(surface: () -> Analytics.Surface): PaperCardMaker =
    PaperCardMaker(
        gate = ::paperCardGate,
        structure = ::paperStructure,
        generator = { DesktopOnDeviceAI.generator() },
        keeper = DesktopPaperCards.keeper(),
        made = { Analytics.featureUsed(Analytics.Feature.PAPER_CARDS, Analytics.Via.MENU, surface()) },
    )

suspend fun paperStructure(pdf: File): ByteArray {
    // Opened with the session's stored password, so the engine can read encrypted PDFs the reader
    // has already unlocked.
    val engine = PdfiumEngine.open(pdf, PaperSessions.passwordFor(pdf))
    return try {
        // The AST is keyed by the file name minus a trailing ".pdf", so "paper.pdf" and a file
        // named "paper" share one key.
        ReadingAstCache.astJson(engine, pdf.name.removeSuffix(".pdf"), pdf, FigureTableExtractor.cacheDir())
            ?: throw java.io.IOException("no readable structure")
    } finally {
        // Closed in finally so the PDFium handle is released even when building the AST throws or
        // the coroutine is cancelled.
        engine.close()
    }
}

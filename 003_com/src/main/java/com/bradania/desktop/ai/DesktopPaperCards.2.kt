package com.bradania.desktop.ai

import com.bradania.desktop.export.FigureTableExtractor
import com.bradania.desktop.reader.PaperSessions
import com.bradania.mendeley.ai.PaperCardMaker
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.pdf.PdfiumEngine
import com.bradania.mendeley.reading.ReadingAstCache
import java.io.File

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
        onCreated = { Analytics.featureUsed(Analytics.Feature.PAPER_CARDS, Analytics.Via.MENU, surface()) },
    )

suspend fun paperStructure(pdf: File): ByteArray {
    // Opened with the session's stored password, so the engine can read encrypted PDFs the reader
    // has already unlocked.
    val engine = PdfiumEngine.open(pdf, PaperSessions.passwordFor(pdf))
    return try {
        // The AST is keyed by the file name minus a trailing ".pdf", so "paper.pdf" and a file
        // named "paper" share one key.
        ReadingAstCache.astJson(engine, pdf.name.removeSuffix(".pdf"), pdf, FigureTableExtractor.cacheDir())
    } finally {
        // Closed in finally so the PDFium handle is released even when building the AST throws or
        // the coroutine is cancelled.
        engine.close()
    }
}

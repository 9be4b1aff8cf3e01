package com.bradania.desktop.ui

import com.bradania.desktop.ai.DesktopOnDeviceAI
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.export.ExportChooser
import com.bradania.desktop.export.FigureTableBatch
import com.bradania.desktop.export.PaperBatch
import com.bradania.desktop.export.PaperCardBatch
import com.bradania.desktop.export.SectionBatch
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.library.LocalShelf
import com.bradania.desktop.library.SamplePaper
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ai.OnDeviceAI
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics

/**
 * Starts the bulk exports. All three share one rule: a gate first, then a folder, then a
 * single batch over many papers.
 */
object PaperBatchLaunch {
    /** Extract every figure and table from each paper. */
    fun figures(
        papers: List<OpenPaper>,
        freeSurface: Boolean = false,
        scope: Analytics.ExportScope = Analytics.ExportScope.BATCH,
    ) = start(FigureTableBatch.shared, papers, freeSurface, Analytics.PaywallGate.EXTRACT, scope)

    /** Export the sections of each paper. */
    fun sections(
        papers: List<OpenPaper>,
        freeSurface: Boolean = false,
        scope: Analytics.ExportScope = Analytics.ExportScope.BATCH,
    ) = start(SectionBatch.shared, papers, freeSurface, Analytics.PaywallGate.SECTIONS, scope)

    /**
     * On device card for each paper. Does nothing unless the on device AI is ready; a run made
     * only of sample papers counts as free.
     */
    fun cards(
        papers: List<OpenPaper>,
        freeSurface: Boolean = false,
        scope: Analytics.ExportScope = Analytics.ExportScope.BATCH,
    ) {
        // Cards are generated on device, so without a ready model the call returns before any
        // paywall prompt or folder chooser appears.
        if (DesktopOnDeviceAI.status() != OnDeviceAI.Status.READY) return
        // An empty list passes all, so it counts as free here; start then drops it on the empty
        // check.
        val free = freeSurface || papers.all { SamplePaper.isSample(it) }
        start(PaperCardBatch.shared, papers, free, Analytics.PaywallGate.PAPER_CARDS, scope)
    }

    /**
     * One gate and one folder for the run, then the batch starts. A repeat start while one runs
     * is ignored.
     */
    private fun start(
        batch: PaperBatch<*>,
        papers: List<OpenPaper>,
        freeSurface: Boolean,
        gate: Analytics.PaywallGate,
        scope: Analytics.ExportScope,
    ) {
        // Checked before the paywall and chooser, so a repeat click or an empty selection never
        // shows a dialog.
        if (batch.running || papers.isEmpty()) return
        // The paywall comes before the folder chooser, so a user who is refused is never asked for
        // a folder first.
        if (!Paywall.requirePaidSurface(gate, freeSurface = freeSurface)) return
        // A cancelled chooser yields null and ends the run with nothing started.
        val dir = ExportChooser.directory(Strings.get("export.chooser.folder")) ?: return
        batch.start(papers, dir, scope)
    }

    /** Everything the desktop can read, for a run against the local collection. */
    fun papersOnThisPc(): List<OpenPaper> = shelf().papers().map { it.openPaper }

    /** One Mendeley document, retitled. Null when it is not downloaded. */
    fun downloadedPaper(documentId: String, title: String): OpenPaper? =
        shelf().downloadedPapers()
            .firstOrNull { it.openPaper.documentId == documentId }
            ?.openPaper
            ?.copy(title = title)

    /** The Mendeley rows that are downloaded on this computer; the rest are skipped. */
    fun downloadedPapers(docs: List<MendeleyClient.RemoteDocument>): List<OpenPaper> {
        // Keyed by document id; if two downloaded papers share an id, the later one wins.
        val onDisk = shelf().downloadedPapers().associateBy { it.openPaper.documentId }
        // Order follows docs, and the title comes from the Mendeley row rather than the file on
        // disk.
        return docs.mapNotNull { d -> onDisk[d.id]?.openPaper?.copy(title = d.title) }
    }

    /**
     * The papers on screen: downloaded rows, plus the local papers under the same search when no
     * tag is selected. Result order, no duplicates by file path.
     */
    fun shownPapers(library: DesktopLibrary, shelf: LocalShelf): List<OpenPaper> {
        // Rows that are not downloaded have no file to read, so they are dropped here.
        val rows = library.visible().filter { library.rowState(it.id).downloaded }
        val local = if (library.selectedTags.isEmpty()) shelf.matching(library.query) else emptyList()
        // Downloaded rows come first, so a local paper at the same path is the one discarded.
        return (downloadedPapers(rows) + local).distinctBy { it.file.absolutePath }
    }

    /**
     * A new index is built on each call; nothing is cached between calls.
     */
    private fun shelf() = CrossPaperIndex(DesktopPlatform.context)
}

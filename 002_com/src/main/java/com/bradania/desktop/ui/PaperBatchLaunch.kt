package com.bradania.desktop.ui

import androidx.compose.runtime.internal.StabilityInferred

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
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.observability.Analytics.ExportScope
import com.bradania.zotero.observability.Analytics.PaywallGate
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Launches the cross-paper export batches behind the paywall gate. A batch that is already running or has no papers is not
 * started again. Cards additionally require the on-device model to be ready. [freeSurface] is handed to the paywall to mark
 * the run as a free surface.
 */
@StabilityInferred(parameters = 1)
object PaperBatchLaunch {
    fun figures(papers: List<OpenPaper>, freeSurface: Boolean = false, scope: ExportScope = ExportScope.BATCH) =
        start(FigureTableBatch.shared, papers, freeSurface, PaywallGate.EXTRACT, scope)

    fun sections(papers: List<OpenPaper>, freeSurface: Boolean = false, scope: ExportScope = ExportScope.BATCH) =
        start(SectionBatch.shared, papers, freeSurface, PaywallGate.SECTIONS, scope)

    /** A batch made only of sample papers counts as a free surface; mixing in a real paper makes the whole batch paid.
     * Does nothing while the on-device model is not ready. */
    fun cards(papers: List<OpenPaper>, freeSurface: Boolean = false, scope: ExportScope = ExportScope.BATCH) {
        // The model check comes before start, so an unready model never reaches the paywall or the
        // chooser.
        if (DesktopOnDeviceAI.status() != OnDeviceAI.Status.READY) return
        // The sample-only rule holds even when the caller passes false; an empty list is all
        // samples but is then dropped by start.
        start(PaperCardBatch.shared, papers, freeSurface || papers.all(SamplePaper::isSample), PaywallGate.PAPER_CARDS, scope)
    }

    /**
     * Every launch passes these checks in this order: a running or empty batch stops first, so the
     * user sees no paywall or folder prompt for a batch that cannot start.
     */
    private fun start(batch: PaperBatch<*>, papers: List<OpenPaper>, freeSurface: Boolean, gate: PaywallGate, scope: ExportScope) {
        if (batch.running || papers.isEmpty()) return
        // A refused paywall ends the launch before the folder chooser opens; a cancelled chooser
        // returns null and starts nothing.
        if (!Paywall.requirePaidSurface(gate, freeSurface = freeSurface)) return
        val destination = ExportChooser.directory(Strings.get("export.chooser.folder")) ?: return
        batch.start(papers, destination, scope)
    }

    /** Every paper the cross-paper index knows on this PC. */
    fun papersOnThisPc(): List<OpenPaper> = shelf().papers().map { it.openPaper }

    /** The on-disk copy of one Zotero attachment, retitled with [title], as a paper a batch can be aimed at.
     * Null when the attachment is not downloaded. */
    fun downloadedPaper(documentId: String, title: String): OpenPaper? =
        shelf().downloadedPapers().firstOrNull { it.openPaper.documentId == documentId }?.openPaper?.copy(title = title)

    /** The downloaded subset of [docs], in the order of [docs], each retitled with its library title. An attachment not on
     * this PC is left out. */
    fun downloadedPapers(docs: List<ZoteroClient.RemoteDocument>): List<OpenPaper> {
        // If two shelf entries share a documentId, associateBy keeps the last one.
        val onDisk = shelf().downloadedPapers().associateBy { it.openPaper.documentId }
        // The order follows docs, not the shelf; a doc id missing from the map is dropped.
        return docs.mapNotNull { doc -> onDisk[doc.id]?.openPaper?.copy(title = doc.title) }
    }

    /** Every paper the browse surface should show: the visible library filtered to what is on this PC, followed by the shelf
     * papers matching the query. Deduplicated by file, so a library paper wins over the same file on the shelf. While tags
     * are selected, shelf papers are left out. */
    fun shownPapers(library: DesktopLibrary, shelf: LocalShelf): List<OpenPaper> {
        val fromLibrary = downloadedPapers(library.visible().filter { library.rowState(it.id).downloaded })
        val fromShelf = if (library.selectedTags.isEmpty()) shelf.matching(library.query) else emptyList()
        // The library list comes first, so distinctBy keeps its copy, carrying the library title,
        // when both hold the same absolute path.
        return (fromLibrary + fromShelf).distinctBy { it.file.absolutePath }
    }

    /**
     * A fresh index is built on every call, so repeated calls do not share one instance.
     */
    private fun shelf() = CrossPaperIndex(DesktopPlatform.context)
}

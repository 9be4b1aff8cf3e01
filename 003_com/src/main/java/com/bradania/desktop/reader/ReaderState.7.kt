package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.similar.SimilarPanel
import com.bradania.desktop.similar.SimilarQuery
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ai.PaperCardMaker
import com.bradania.mendeley.ai.PaperCardSidecar
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.pdf.OpenPdfDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import kotlin.math.abs

class ReaderState(
    private val paper: OpenPaper,
    private val scope: CoroutineScope,
) {
    private var selectionJob: Job? = null
    private var anchor: Pair<Int, Int>? = null

    private val paperCardMaker = lazy {
        PaperCardMaker()
    }

    fun dragTo(pageIndex: Int, point: Offset) {
        val doc = document ?: return
        // Dragging only extends a selection started on the same page; a drag onto another page, or
        // with no anchor set, is ignored.
        if (pageIndex != anchor?.first) return
        val start = anchor?.second ?: return
        // Each drag step cancels the previous selection job, so a slow earlier computation cannot
        // overwrite a newer selection.
        selectionJob?.cancel()
        selectionJob = scope.launch {
            dragSelection(doc, pageIndex, point, ::apply, start)
        }
    }

    /** Right-click keeps a selection it lands on; otherwise it selects the annotation under the
     *  point, or failing that the word there. */
    fun selectForContextMenu(pageIndex: Int, point: Offset, stickyRadius: Float = 10f) {
        val current = selection
        // The check needs the same page as well as a hit rect, since rects are in page coordinates
        // and would match points on other pages.
        val onCurrentSelection =
            current?.pageIndex == pageIndex && current.rects.any { it.containsPagePoint(point) }
        if (onCurrentSelection) return
        // An already selected annotation is not reselected, which would cancel the selection job
        // and clear the selection again.
        hitAnnotation(pageIndex, point, stickyRadius)?.let { hit ->
            if (selectedAnnotationId != hit.id) selectAnnotation(hit.id)
            return
        }
        selectWordAt(pageIndex, point)
    }

    fun selectWordAt(pageIndex: Int, point: Offset) {
        val doc = document ?: return
        selectionJob?.cancel()
        selectionJob = scope.launch {
            selectWordAtPoint(doc, pageIndex, point, ::apply)
        }
    }

    /**
     * Text and rects are both taken from the same range and page, so the shown highlight always
     * matches the copied text.
     */
    private suspend fun apply(doc: OpenPdfDocument, pageIndex: Int, range: IntRange) {
        selection = Selection(
            pageIndex = pageIndex,
            range = range,
            text = doc.selectedText(pageIndex, range),
            rects = doc.selectionRects(pageIndex, range),
        )
    }

    fun clearSelection() {
        selectionJob?.cancel()
        selection = null
        selectedAnnotationId = null
        anchor = null
    }

    fun selectAnnotation(id: String?) {
        selectionJob?.cancel()
        // An annotation and a text selection are exclusive: choosing one clears the other.
        selection = null
        selectedAnnotationId = id
    }

    val selectedAnnotation: StoredHighlight?
        get() {
            val id = selectedAnnotationId ?: return null
            return annotations.highlights.firstOrNull { it.id == id }
        }

    fun hitAnnotation(pageIndex: Int, point: Offset, stickyRadius: Float = 10f): StoredHighlight? {
        val candidates = annotations.highlights.filter { it.pageIndex == pageIndex }
        // Sticky notes win over other highlights: a note counts as hit when the point is within
        // stickyRadius of its rect's top-left corner on both axes, not inside the rect.
        val sticky = candidates.lastOrNull { hl ->
            hl.kind == "sticky_note" && hl.pageRects.any { r ->
                abs(point.x - r.left) <= stickyRadius && abs(point.y - r.top) <= stickyRadius
            }
        }
        if (sticky != null) return sticky
        // Later highlights are drawn over earlier ones, so lastOrNull picks the topmost; other
        // kinds need the point inside a rect, with a 1f margin.
        return candidates.lastOrNull { hl ->
            hl.kind != "sticky_note" &&
                hl.pageRects.any { it.containsPagePoint(point, 1f) }
        }
    }

    internal val paperCard get() = paperCardMaker.value
    internal val paperCardPaper: PaperCardSidecar.Paper?
        get() {
            // Companion papers never get a paper card; otherwise the card is offered only when
            // keepsCard holds.
            if (paper.isCompanion) return null
            return PaperCardSidecar.Paper(
                documentId = paper.documentId,
                sourceFile = paper.file,
                title = paper.title,
                authors = paper.metadata?.authors.orEmpty(),
                year = paper.metadata?.year,
                contentHash = paper.filehash,
                isFreeSurface = Paywall.isFreeSurface(paper),
                groupId = paper.groupId,
            ).takeIf { it.keepsCard }
        }

    fun makePaperCard(previous: PaperCardSidecar.SidecarCard? = null): Boolean {
        // Returns false without calling the maker when this paper cannot have a card.
        val paper = paperCardPaper ?: return false
        return paperCard.make(scope, paper, previous)
    }

    var similar by mutableStateOf<SimilarPanel?>(null)
        private set
    var similarFailed by mutableStateOf(false)
        private set

    fun findSimilar(
        query: SimilarQuery?,
        source: Analytics.RelatedSource = Analytics.RelatedSource.SELECTION,
    ): Boolean {
        // The paywall check comes first, so a blocked user neither sees the failure notice nor has
        // it cleared.
        if (!Paywall.requirePaidSurface(Analytics.PaywallGate.SIMILAR)) return false
        // A null query means nothing usable was selected; the failure flag is raised for the UI to
        // show.
        if (query == null) {
            similarFailed = true
            return false
        }
        similarFailed = false
        similar = SimilarPanel(query, paper.file, scope, source = source).also { it.load() }
        sidebarVisible = true; sidebarTab = SidebarTab.SIMILAR
        return true
    }

    fun findSimilarToSelection(
        source: Analytics.RelatedSource =
            if (selection != null) Analytics.RelatedSource.SELECTION else Analytics.RelatedSource.ANNOTATION,
    ): Boolean = findSimilar(SimilarQuery.fromPdf(this), source)
    fun closeSimilar() {
        similar = null
        // Falls back to the annotations tab only if the similar tab was showing, leaving any other
        // tab alone.
        if (sidebarTab == SidebarTab.SIMILAR) sidebarTab = SidebarTab.ANNOTATIONS
    }
    fun dismissSimilarFailed() { similarFailed = false }

    /** The note file shown beside the paper; null when there is none. */
    var noteBeside by mutableStateOf<File?>(null)

    /** The note most recently sent, or null once it has been dismissed. */
    var noteSent by mutableStateOf<NoteDocument.Appended?>(null)
        private set

    /** Drops the sent-note notice. */
    fun dismissNoteSent() { noteSent = null }

    /** The sorted, distinct page indices of the highlights with this id. */
    fun annotationPages(id: String): List<Int> = annotations.highlights
        .filter { it.id == id }
        .map { it.pageIndex }
        .distinct()
        .sorted()
}

package com.bradania.desktop.reader

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.similar.SimilarPanel
import com.bradania.desktop.similar.SimilarQuery
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.ai.PaperCardSidecar
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.MarkupRepeat
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.reading.guide.ReadingGuideFind
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.Triple

class ReaderState(
    val paper: OpenPaper,
    private val scope: CoroutineScope,
    private val session: PaperSession,
    private val guideFind: ReadingGuideFind,
) {

    // Companion documents never get a paper card.
    internal fun getPaperCardPaper(): PaperCardSidecar.Paper? {
        if (paper.isCompanion) return null
        val card = PaperCardSidecar.Paper(
            key = paper.documentId,
            file = paper.file,
            title = paper.title,
            authors = paper.metadata?.authors ?: emptyList(),
            year = paper.metadata?.year,
            returning = Paywall.isFreeSurface(paper),
            groupKey = paper.groupId
        )
        // A card is returned only when the built card reports keepsCard; otherwise this gives
        // null, the same as for companion documents.
        return card.takeIf { it.keepsCard }
    }

    fun makePaperCard(previous: PaperCardSidecar.SidecarCard? = null): Boolean {
        val p = getPaperCardPaper() ?: return false
        return paperCard.make(scope, p, previous)
    }

    var similar by mutableStateOf<SimilarPanel?>(null)
        private set

    var similarFailed by mutableStateOf(false)
        private set

    fun findSimilar(
        query: SimilarQuery?,
        source: Analytics.RelatedSource = Analytics.RelatedSource.SELECTION,
    ): Boolean {
        // The paywall is checked before the query, so a free user never sees the similarFailed
        // state.
        if (!Paywall.requirePaidSurface(Analytics.PaywallGate.SIMILAR)) return false

        // A null query means no passage could be built from the selection or annotation; the flag
        // lets the UI report that instead of opening an empty panel.
        if (query == null) {
            similarFailed = true
            return false
        }

        similarFailed = false
        val panel = SimilarPanel(
            query = query,
            paper = paper.file,
            scope = scope,
            source = source,
        )
        // The panel starts loading before it is published, and publishing it also switches the
        // sidebar to the Similar tab.
        panel.load()

        similar = panel
        sidebarVisible = true
        sidebarTab = SidebarTab.SIMILAR

        return true
    }

    /**
     * The analytics source is worked out from whether a text selection exists when the call is
     * made.
     */
    fun findSimilarToSelection(
        source: Analytics.RelatedSource =
            if (selection != null) Analytics.RelatedSource.SELECTION
            else Analytics.RelatedSource.ANNOTATION,
    ): Boolean = findSimilar(SimilarQuery.fromPdf(this), source)

    fun closeSimilar() {
        similar = null
        // The tab is reset only when Similar is the active tab, so closing the panel from another
        // tab leaves the user where they are.
        if (sidebarTab == SidebarTab.SIMILAR) {
            sidebarTab = SidebarTab.ANNOTATIONS
        }
    }

    fun dismissSimilarFailed() {
        similarFailed = false
    }

    var noteBeside by mutableStateOf<File?>(null)

    var noteSent by mutableStateOf<NoteDocument.Appended?>(null)
        private set

    fun dismissNoteSent() {
        noteSent = null
    }

    /**
     * The same id can have several highlight entries, one per page. Example: entries on pages 4,
     * 2, 4 give [2, 4].
     */
    fun annotationPages(id: String): List<Int> =
        annotations.highlights
            .filter { it.id == id }
            .map { it.pageIndex }
            .distinct()
            .sorted()

    /**
     * A live selection takes priority over a selected annotation. Sticky notes have no quoted
     * text, so their text becomes the note instead.
     */
    fun getSelectedPassage(): NotePassage? {
        val sel = selection
        if (sel != null) return NotePassage(
            quote = sel.text,
            source = if (sel.recognized) NoteSource.pdfPage(paper, sel.pageIndex)
                     else NoteSource.pdfSelection(paper, sel.pageIndex, sel.range),
            pages = listOf(sel.pageIndex),
        )

        val picked = selectedAnnotation ?: return null
        val pages = annotationPages(picked.id)
        val source = NoteSource.annotation(paper, picked, pages, NoteSource.Mode.PDF)
        val passage = if (picked.kind == "sticky_note") {
            NotePassage(quote = null, pages = pages, note = picked.text, source = source)
        } else {
            NotePassage(
                quote = picked.displayText,
                pages = pages,
                note = markupNoteText(picked.id),
                source = source,
            )
        }
        // An empty passage is reported as null, so callers such as canSendToNote treat it like
        // having nothing selected.
        return if (passage.isEmpty) null else passage
    }

    val canSendToNote: Boolean get() = noteBeside != null && getSelectedPassage() != null

    fun sendToNote(
        passage: NotePassage? = getSelectedPassage(),
        section: String? = ResearchThemes.sendTarget(noteBeside),
        surface: Analytics.ThemeSurface =
            if (selection != null) Analytics.ThemeSurface.PDF_SELECTION
            else Analytics.ThemeSurface.PDF_ANNOTATION,
    ): Boolean {
        val note = noteBeside ?: return false
        passage ?: return false
        if (passage.isEmpty) return false

        HintCenter.featureUsed(HintId.RESEARCH_THEME)
        Analytics.themeSent(surface)
        // The send runs in the background, so true means the send was started, not that it
        // succeeded; the result arrives later through noteSent.
        scope.launch {
            runCatching {
                SendToNote.send(paper, pageLabels, passage, note, section)
            }.onSuccess { appended ->
                noteSent = appended
            }.onFailure { error ->
                if (error is CancellationException) throw error
                Log.w("BradaniaReader",
                    "send to note: ${error::class.simpleName}")
                // Any other failure still sets noteSent, so the UI always gets a result to show
                // even when the append did not happen.
                noteSent = NoteDocument.Appended.NOT_LOADED
            }
        }
        return true
    }

    fun annotateSelection(kind: String) {
        val sel = selection ?: return
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
        // A selection with no rectangles has nothing to anchor, and positions.first() below would
        // throw on an empty list.
        if (sel.rects.isEmpty()) return

        val color = guideFind.colorFor(
            kind,
            if (kind == "highlight") PALETTE[paletteIndex] else null
        )
        val positions = sel.rects.map {
            AnnotationPosition.fromPageRect(it, sel.pageIndex)
        }

        // Pressing on existing markup may leave it, remove it or recolor it instead of creating new markup.
        when (pressOnMarkup(kind, positions, color).decision) {
            MarkupRepeat.Decision.AlreadyMarked -> {
                return
            }
            is MarkupRepeat.Decision.Remove,
            is MarkupRepeat.Decision.Recolor -> {
                clearSelection()
                return
            }
            MarkupRepeat.Decision.Create -> Unit
        }

        session.edit {
            replaceMarkup(positions, sel.pageIndex) {
                markup = guideFind.markupRepresentation(kind)
                // For highlights, the palette colour picked above is passed back through colorFor;
                // other kinds get null here, as they did above.
                color = guideFind.colorFor(kind, if (kind == "highlight") color else null)
                pages.add(sel.pageIndex)
                quotes.add(sel.text)
                rawRects.add(sel.rects.map { r -> listOf(r.left, r.top, r.right, r.bottom) })

                // Underlines are stored as post_it annotations with sticky text, and their label
                // is placed at the first rectangle.
                if (kind == "underline") {
                    annotType = "post_it"
                    text = stickyText(sel.pageIndex, positions)
                    present(
                        labelPageIndex = sel.pageIndex,
                        labelAnchor = positions.first(),
                    )
                } else {
                    annotType = "highlight"
                }
            }
        }

        HintCenter.featureUsed(HintId.READER_BASICS)
        HintCenter.markupMade()
        clearSelection()
    }

    companion object {
        private val PALETTE: List<Triple<Int, Int, Int>> = Theme.palette
    }
}

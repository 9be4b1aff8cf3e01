/*
 * Binds a Workspace to one Side and forwards each query and action with that side filled in, so
 * pane code never has to name its own side. Every property is a getter that reads workspace state
 * on each access, so nothing is cached here and values always track the workspace. Side-specific
 * members such as isMirror, focusRequests, noteBeside and twinPageRequest narrow workspace-wide
 * state down to this pane. Workspace-wide actions such as toggleTranslationTwin,
 * dismissSourceProblem and openFile ignore the side. The note callbacks go through shownNote, so a
 * report reaches the workspace only while this pane really holds that file's NoteDocument.
 */
package com.bradania.desktop.workspace

import androidx.compose.runtime.Stable
import com.bradania.desktop.companion.CompanionDocuments
import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.reader.NoteSource
import com.bradania.zotero.library.PdfAttachmentChoice
import com.bradania.zotero.reader.ReaderTarget
import java.io.File

/**
 * A pane's way into the workspace, answered for the one pane it serves.
 */
@Stable
internal class PaneHost(
    private val workspace: Workspace,
    /** The pane this host serves. */
    private val side: Workspace.Side,
) {
    /** Whether there is a second pane. */
    val isSplit: Boolean get() = workspace.isSplit

    /** True only for the right pane while the workspace is mirroring. */
    val isMirror: Boolean get() = workspace.isMirror && side == Workspace.Side.RIGHT

    /** Reports this pane's current view to the workspace. */
    fun noteView(view: PaperView, pageCount: Int, settled: Boolean = true, documentId: String? = null) =
        workspace.noteView(side, view, pageCount, settled, documentId)

    /** The workspace's focus-request counter while this pane is focused, otherwise 0. */
    val focusRequests: Long get() = if (workspace.focused == side) workspace.paneFocusRequests else 0L

    /**
     * Passes this pane's side so the workspace knows which pane asked to split or unsplit.
     */
    fun toggle() = workspace.toggleSplit(side)

    /** Whether this is the left pane. */
    val primaryPane: Boolean get() = side == Workspace.Side.LEFT

    /**
     * Read from the workspace, so both panes always report the same value.
     */
    val translationTwin: Boolean get() = workspace.translationTwin

    /** Whether the window has room for two panes. */
    val roomForTwo: Boolean get() = workspace.panesRoomForTwo

    /**
     * Acts on the whole workspace rather than this pane, so either pane toggles the same setting.
     */
    fun toggleTranslationTwin() = workspace.toggleTranslationTwin()

    /** The note file lying beside this pane's paper, if any. */
    val noteBeside: File? get() = workspace.noteBeside(side)

    /**
     * Unlike openSource and openPassage, no side is passed, so where the file opens is left to the
     * workspace.
     */
    fun openFile(file: File) = workspace.openFile(file)
    /**
     * The side is passed so the workspace can place the source relative to this pane.
     */
    fun openSource(source: NoteSource, quote: String?) = workspace.openSource(source, quote, side)

    /** Opens [paper] at [target], in this pane or beside it. */
    fun openPassage(paper: OpenPaper, target: ReaderTarget, beside: Boolean) =
        workspace.openPassage(paper, target, side, beside)

    /** Why a summoned pane is not there. */
    val sourceProblem: Workspace.SourceProblem? get() = workspace.sourceProblem
    /**
     * The problem belongs to the workspace, so dismissing it from either pane clears it for both.
     */
    fun dismissSourceProblem() = workspace.dismissSourceProblem()

    /** Opens another of [paper]'s PDF attachments in this pane. */
    fun openOtherPdf(paper: OpenPaper, option: PdfAttachmentChoice.Option) =
        workspace.openOtherPdf(side, paper, option)

    /** The page the linked translation twin asks this pane to show; null until it asks. */
    val twinPageRequest: Workspace.TwinPageRequest? get() = workspace.twinPageRequests[side]

    /** Reports the page this pane shows, so the linked twin can follow. */
    fun twinPageShown(documentId: String?, page: Int, pageCount: Int) =
        workspace.twinPageShown(side, documentId, page, pageCount)

    /**
     * A note shown in this pane switched between text and outline; the workspace keeps the choice
     * as the pane's view, as it keeps a paper's.
     */
    fun viewChanged(file: File) {
        // shownNote is null when this pane's paper is another file or the held document is not a
        // NoteDocument, so a callback for a note shown elsewhere changes nothing.
        val note = shownNote(file) ?: return
        // The note's scroll anchor fills the page field and the outline choice fills the reading
        // flag. The page count is 0, and noteView's defaults mark the view settled with no
        // document id.
        noteView(PaperView(page = note.scrollAnchor, reading = note.view == NoteDocument.View.OUTLINE), 0)
    }

    /** A note shown in this pane scrolled to [at]; the workspace keeps the place as the pane's view. */
    fun revealed(file: File, at: Int) {
        // The outline flag is read from the note's current view, so a scroll report keeps
        // whichever of text or outline is showing.
        val note = shownNote(file) ?: return
        // Unlike viewChanged, the page is the reported position [at] rather than the note's stored
        // scroll anchor.
        noteView(PaperView(page = at, reading = note.view == NoteDocument.View.OUTLINE), 0)
    }

    /** The note open for [file], when this pane shows that file. */
    private fun shownNote(file: File): NoteDocument? =
        if (workspace.paper(side)?.file == file) CompanionDocuments.held(file) as? NoteDocument else null
}

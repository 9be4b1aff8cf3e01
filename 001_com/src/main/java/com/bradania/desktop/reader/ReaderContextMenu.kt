package com.bradania.desktop.reader

import com.bradania.desktop.auth.browse
import com.bradania.desktop.family.DesktopLaTeXFamily
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reading.ReadingSurfaceModel
import com.bradania.desktop.ui.ContextMenuEntry
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.reader.MarkupNotes
import com.bradania.zotero.reader.StructureOpen
import com.bradania.desktop.reading.ReadingItem

/**
 * The reader's right-click menus, offering only what the selection or pointer
 * supports: [pdfEntries] for the PDF surface, [readingEntries] for the
 * Reflowed surface.
 */
object ReaderContextMenu {

    /**
     * The Mendeley reader URL for a document.
     */
    fun mendeleyReaderUrl(documentId: String): String =
        "https://www.mendeley.com/reference-manager/reader/$documentId/"

    /**
     * Open the paper in the Mendeley reader in the browser.
     * Returns false when it can't happen (a purely local import, or opening
     * the browser fails); the caller picks the surface label for analytics.
     */
    fun openInMendeley(paper: OpenPaper): Boolean {
        // Local imports have no Mendeley document to open, so this returns false without trying
        // the browser.
        if (paper.isLocal) return false
        // Any exception from browse, including a missing desktop browser, is folded into false
        // rather than thrown into the menu handler.
        return runCatching { browse(mendeleyReaderUrl(paper.documentId)) }.isSuccess
    }

    fun pdfEntries(state: ReaderState): List<ContextMenuEntry> {
        val out = mutableListOf<ContextMenuEntry>()

        // The pin entry comes first and needs both a figure under the pointer and the slot being
        // offered; either missing drops it.
        state.contextFigure?.takeIf { state.figureSlotOffered }?.let { slot ->
            out += ContextMenuEntry(
                Strings["figureSlot.pinNamed", slotLabel(slot)],
                command = "context.pinFigure",
                onClick = { state.pinFigure(slot.id) },
            )
        }

        val selection = state.selection
        val annotation = state.selectedAnnotation

        if (selection != null) {
            // Plain copy passes no via, unlike the other copy entries.
            out += ContextMenuEntry(Strings["reader.copy"], command = "paper.copy") {
                copySelection(state, withPage = false)
            }
            // Copy with page: the quote stamped with its page.
            out += ContextMenuEntry(Strings["reader.copyWithPage"], command = "paper.copyWithPage") {
                copySelection(state, withPage = true, via = Analytics.Via.CONTEXT_MENU)
            }
            // Copy with citation: the quote plus its reference.
            out += ContextMenuEntry(Strings["reader.copyWithCitation"], command = "paper.copyWithCitation") {
                copySelectionWithCitation(state, via = Analytics.Via.CONTEXT_MENU)
            }
            out += translateEntry(state)
            structureEntry(state)?.let { out += it }
            out += ContextMenuEntry(Strings["reader.highlight"], command = "paper.highlight") {
                state.annotateSelection("highlight")
            }
            out += ContextMenuEntry(Strings["reader.underline"], command = "paper.underline") {
                state.annotateSelection("underline")
            }
        }
        if (annotation != null) {
            // Markup: open its note, or add one when it has none yet.
            if (MarkupNotes.isMarkup(annotation)) {
                // The label and automation id switch on whether a note already exists, but the
                // action is the same call either way, so opening and adding share one path.
                val hasNote = state.markupNote(annotation.id) != null
                out += ContextMenuEntry(
                    Strings[if (hasNote) "reader.note.open" else "reader.markupNote.add"],
                    command = if (hasNote) "context.openNote" else "context.addNote",
                ) { state.openMarkupNote(annotation.id) }
            }
            if (annotation.kind == "sticky_note") {
                out += ContextMenuEntry(Strings["reader.note.open"], command = "context.openNote") {
                    state.showNote(annotation.id)
                }
            } else {
                annotation.text?.let {
                    // A markup with its own text gets the copy, translate and structure actions
                    // even with no live selection; these act through the same state calls as a
                    // selection, so they read whatever those calls resolve as the current quote.
                    out += ContextMenuEntry(Strings["reader.copyWithPage"], command = "paper.copyWithPage") {
                        copySelection(state, withPage = true, via = Analytics.Via.CONTEXT_MENU)
                    }
                    out += ContextMenuEntry(Strings["reader.copyWithCitation"], command = "paper.copyWithCitation") {
                        copySelectionWithCitation(state, via = Analytics.Via.CONTEXT_MENU)
                    }
                    out += translateEntry(state)
                    structureEntry(state)?.let { out += it }
                }
            }
            // Delete is offered for every selected annotation, sticky notes included, and is
            // flagged as danger.
            out += ContextMenuEntry(Strings["reader.delete"], danger = true, command = "paper.delete") {
                state.deleteAnnotation(annotation.id)
            }
        }
        // Send to LaTeX: a live selection or a markup with its own text.
        if ((selection != null || annotation?.text != null) && DesktopLaTeXFamily.isOffered()) {
            out += ContextMenuEntry(Strings["latex.send"], command = "paper.sendToLaTeX") {
                sendToLaTeX(state, quotedSelection(state))
            }
        }
        // Send to a note, where the paper allows it.
        if (state.canSendToNote) {
            out += ContextMenuEntry(Strings["reader.sendToNote"], command = "paper.sendToNote") {
                state.sendToNote(
                    surface = if (annotation != null && selection == null) {
                        Analytics.ThemeSurface.PDF_ANNOTATION
                    } else {
                        Analytics.ThemeSurface.PDF_SELECTION
                    },
                )
            }
        }
        // Similar passages: live selection or a selected annotation.
        if (selection != null || annotation != null) {
            out += ContextMenuEntry(Strings["similar.find"], command = "paper.similarPassages") {
                // A live selection takes priority over a selected annotation as the source, so
                // having both counts as a selection.
                state.findSimilarToSelection(
                    if (selection != null) Analytics.RelatedSource.SELECTION
                    else Analytics.RelatedSource.ANNOTATION,
                )
            }
        }
        // Open in Mendeley: only for papers that aren't local imports.
        if (!state.paper.isLocal) {
            out += ContextMenuEntry(Strings["reader.openInMendeley"], command = "context.openInMendeley") {
                // Analytics is recorded only when the browser actually opened; a failure is silent
                // here.
                if (openInMendeley(state.paper)) {
                    Analytics.featureUsed(
                        Analytics.Feature.OPEN_IN_APP,
                        via = Analytics.Via.CONTEXT_MENU,
                        surface = Analytics.Surface.PDF,
                    )
                }
            }
        }
        return out
    }

    /** The name a figure is pinned by: its caption's lead label, else the caption itself. */
    private fun slotLabel(figure: SlotFigure): String = figure.label ?: figure.caption.trim()

    /**
     * Translate the selection, PDF surface.
     */
    private fun translateEntry(state: ReaderState) = ContextMenuEntry(
        Strings["reader.translateSelection"],
        command = "paper.translateSelection",
    ) {
        translateSelection(state, via = Analytics.Via.CONTEXT_MENU)
    }

    /** Reflowed-surface twin of [translateEntry]. */
    private fun readingTranslateEntry(model: ReadingSurfaceModel) = ContextMenuEntry(
        Strings["reader.translateSelection"],
        command = "reading.translateSelection",
    ) {
        model.translateSelection(via = Analytics.Via.CONTEXT_MENU)
    }

    /** Sentence structure entry, PDF surface. */
    private fun structureEntry(state: ReaderState): ContextMenuEntry? {
        // Returns null, dropping the entry, when there is no quote, the quote has no text, or
        // StructureOpen declines the text.
        val quoted = quotedSelection(state) ?: return null
        val selectedText = quoted.text ?: return null
        if (!StructureOpen.offersSelection(selectedText)) return null
        return ContextMenuEntry(
            Strings["reader.structures.open"],
            command = "paper.viewStructure",
        ) {
            // The text captured when the menu was built is used, not the selection at click time.
            state.openStructureForSelection(selectedText, via = Analytics.Via.CONTEXT_MENU)
        }
    }

    /** Reflowed-surface twin of [structureEntry], read off the view's own selected quote. */
    private fun readingStructureEntry(model: ReadingSurfaceModel): ContextMenuEntry? {
        // Reads the model's own quote rather than the reader state, so it follows the Reflowed
        // selection.
        val selectedText = model.getSelectedQuote()?.text ?: return null
        if (!StructureOpen.offersSelection(selectedText)) return null
        return ContextMenuEntry(
            Strings["reader.structures.open"],
            command = "reading.viewStructure",
        ) {
            // Opening still goes through the shared reader state, so both surfaces land in the
            // same structure view.
            model.state.openStructureForSelection(selectedText, via = Analytics.Via.CONTEXT_MENU)
        }
    }

    /**
     * Entries for a figure/table block on the Reflowed surface, built from
     * the keys and actions of [figureEntryKeys].
     */
    fun figureEntries(item: ReadingItem, model: ReadingSurfaceModel): List<ContextMenuEntry> =
        figureEntryKeys(item.type).map { (key, action) ->
            ContextMenuEntry(Strings[key], command = "context.${key.substringAfterLast('.')}") {
                action(model, item)
            }
        }

    /**
     * The figure/table item's translation keys and their actions.
     * Unknown types offer nothing.
     */
    internal fun figureEntryKeys(
        type: String,
    ): List<Pair<String, (ReadingSurfaceModel, ReadingItem) -> Unit>> = when (type) {
        "figure" -> listOf(
            "reading.block.saveFigure" to ReadingSurfaceModel::saveFigure,
            "reading.block.copyFigure" to ReadingSurfaceModel::copyFigure,
        )
        "table" -> listOf(
            "reading.block.saveTable" to ReadingSurfaceModel::saveTable,
            "reading.block.copyTable" to ReadingSurfaceModel::copyTable,
            "reading.block.saveTableImage" to ReadingSurfaceModel::saveFigure,
        )
        else -> emptyList()
    }

    fun readingEntries(model: ReadingSurfaceModel): List<ContextMenuEntry> {
        val out = mutableListOf<ContextMenuEntry>()
        val spans = model.selectedSpans
        val annotation = model.selectedAnnotation
        // Highlight and underline appear only for a live span selection, never for a selected
        // annotation alone.
        if (spans.isNotEmpty()) {
            out += ContextMenuEntry(Strings["reading.copy"], command = "reading.copy") {
                model.copy(withPage = false)
            }
            // Copy with page: the quote stamped with its page.
            out += ContextMenuEntry(Strings["reading.copyWithPage"], command = "reading.copyWithPage") {
                model.copy(withPage = true, via = Analytics.Via.CONTEXT_MENU)
            }
            // Copy with citation: the quote plus its reference.
            out += ContextMenuEntry(Strings["reading.copyWithCitation"], command = "reading.copyWithCitation") {
                model.copyWithCitation(via = Analytics.Via.CONTEXT_MENU)
            }
            out += readingTranslateEntry(model)
            readingStructureEntry(model)?.let { out += it }
            out += ContextMenuEntry(Strings["reading.highlight"], command = "reading.highlight") {
                model.annotateSelection("highlight")
            }
            out += ContextMenuEntry(Strings["reading.underline"], command = "reading.underline") {
                model.annotateSelection("underline")
            }
        }
        if (annotation != null) {
            // An annotation with a quote gets the passage's translate and
            // structure actions.
            if (model.getSelectedQuote() != null) {
                out += readingTranslateEntry(model)
                readingStructureEntry(model)?.let { out += it }
            }
            out += ContextMenuEntry(Strings["reader.note.open"], command = "context.openNote") {
                // Unlike the PDF menu, every selected annotation gets an open-note entry, whatever
                // its kind.
                model.beginNote(annotation)
            }
            out += ContextMenuEntry(Strings["reader.delete"], danger = true, command = "reading.delete") {
                model.deleteAnnotation(annotation.id)
            }
        }
        // Formula to LaTeX: a selection inside an equation the formula card takes.
        spans.firstOrNull()?.item?.takeIf(model.formulaLaTeX::offers)?.let { item ->
            out += ContextMenuEntry(Strings["reading.formula.convert"], command = "reading.formulaLaTeX") {
                model.formulaLaTeX.open(item)
            }
        }
        // Send to LaTeX: sends the selected quote.
        if (model.getSelectedQuote() != null && DesktopLaTeXFamily.isOffered()) {
            out += ContextMenuEntry(Strings["latex.send"], command = "reading.sendToLaTeX") {
                sendToLaTeX(model.state, model.getSelectedQuote())
            }
        }
        if (model.canSendToNote) {
            out += ContextMenuEntry(Strings["reader.sendToNote"], command = "reading.sendToNote") {
                model.sendToNote(
                    surface = if (spans.isEmpty() && annotation != null) {
                        Analytics.ThemeSurface.READING_MARKUP
                    } else {
                        Analytics.ThemeSurface.READING_SELECTION
                    },
                )
            }
        }
        if (spans.isNotEmpty() || annotation != null) {
            out += ContextMenuEntry(Strings["similar.find"], command = "reading.similarPassages") {
                model.findSimilar(
                    if (spans.isNotEmpty()) Analytics.RelatedSource.SELECTION
                    else Analytics.RelatedSource.ANNOTATION,
                )
            }
        }
        // Open in Mendeley: only for papers that aren't local imports.
        if (!model.state.paper.isLocal) {
            out += ContextMenuEntry(Strings["reader.openInMendeley"], command = "context.openInMendeley") {
                if (openInMendeley(model.state.paper)) {
                    Analytics.featureUsed(
                        Analytics.Feature.OPEN_IN_APP,
                        via = Analytics.Via.CONTEXT_MENU,
                        surface = Analytics.Surface.READING,
                    )
                }
            }
        }
        return out
    }
}

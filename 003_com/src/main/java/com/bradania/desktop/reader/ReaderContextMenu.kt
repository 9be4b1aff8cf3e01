package com.bradania.desktop.reader

import com.bradania.desktop.auth.browse
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reading.ReadingItem
import com.bradania.desktop.reading.ReadingSurfaceModel
import com.bradania.desktop.ui.ContextMenuEntry
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.reader.MarkupNotes

/**
 * The PDF reader's context menu: Copy, Copy with page, Copy with citation,
 * Highlight, Underline, Send to note, Find similar passages, and Open in
 * Mendeley. Entries depend on selection state. This class is
 * UI-framework-agnostic: the viewer pane renders whatever entries
 * [pdfEntries] returns, and actions delegate to [ReaderState] methods.
 */
object ReaderContextMenu {

    /** The web reader URL for this document. */
    fun mendeleyReaderUrl(documentId: String): String =
        "https://www.mendeley.com/reference-manager/reader/$documentId/"

    /** Open the paper in the web reader in the system browser.
     *  Returns false for local-only papers or when the browser could not be launched. */
    fun openInMendeley(paper: OpenPaper): Boolean {
        // Local papers have no web reader page, so no URL is built and no browser is started for
        // them.
        if (paper.isLocal) return false
        // Any exception from launching the browser is swallowed here and turned into false, so
        // callers only see success or failure and never a thrown error.
        return runCatching { browse(mendeleyReaderUrl(paper.documentId)) }.isSuccess
    }

    /** The PDF viewer's entries for the current state: copy/copy with
     *  page/copy with citation/highlight/underline when there is a selection;
     *  when an annotation is selected, its note and copy entries plus delete;
     *  "Open in Mendeley" for papers that are not local. */
    fun pdfEntries(state: ReaderState): List<ContextMenuEntry> = buildList {
        // Figure slot pinning leads the menu when the pointer sits on a
        // figure that offers it. The label names the slot.
        state.contextFigure?.let { figure ->
            state.figureSlotOffered
                .takeIf { it }
                ?.let {
                    // This entry is added before any other, so it stays first whenever the pointer
                    // is on a figure and the slot is offered; with no figure or no offer it is
                    // absent.
                    add(
                        ContextMenuEntry(
                            Strings.get("figureSlot.pinNamed", slotLabel(figure)),
                            dataTestId = "context.pinFigure",
                        ) {
                            state.pinFigure(figure.id)
                        },
                    )
                }
        }
        // Selection and annotation are read once here, so the entries and the analytics choices in
        // the actions below all use the state as it was when the menu was built.
        val selection = state.selection
        val annotation = state.selectedAnnotation
        if (selection != null) {
            add(ContextMenuEntry(Strings.get("reader.copy"), dataTestId = "paper.copy") {
                copySelection(state, pageContext = false)
            })
            add(ContextMenuEntry(Strings.get("reader.copyWithPage"), dataTestId = "paper.copyWithPage") {
                copySelection(state, pageContext = true, via = Analytics.Via.CONTEXT_MENU)
            })
            add(ContextMenuEntry(Strings.get("reader.copyWithCitation"), dataTestId = "paper.copyWithCitation") {
                copySelectionWithCitation(state, via = Analytics.Via.CONTEXT_MENU)
            })
            add(ContextMenuEntry(Strings.get("reader.highlight"), dataTestId = "paper.highlight") {
                state.annotateSelection("highlight")
            })
            add(ContextMenuEntry(Strings.get("reader.underline"), dataTestId = "paper.underline") {
                state.annotateSelection("underline")
            })
        }
        if (annotation != null) {
            // Markup with a note offers "Open note"; without one, "Add note".
            if (MarkupNotes.isMarkup(annotation)) {
                // The label and test id are both chosen from whether a note already exists, while
                // the action is the same openMarkupNote call either way.
                val hasNote = state.markupNote(annotation.id) != null
                add(
                    ContextMenuEntry(
                        Strings.get(if (hasNote) "reader.note.open" else "reader.markupNote.add"),
                        dataTestId = if (hasNote) "context.openNote" else "context.addNote",
                    ) {
                        state.openMarkupNote(annotation.id)
                    },
                )
            }
            // Sticky notes open through showNote instead of offering copies; any other annotation
            // gets copy entries only when it carries text.
            if (annotation.kind == "sticky_note") {
                add(
                    ContextMenuEntry(Strings.get("reader.note.open"), dataTestId = "context.openNote") {
                        state.showNote(annotation.id)
                    },
                )
            } else if (annotation.text != null) {
                // Annotation copy entries reuse the selection copy routines and the same test ids
                // as the selection entries, so when a selection and a text annotation are both
                // present the menu lists these labels twice.
                add(ContextMenuEntry(Strings.get("reader.copyWithPage"), dataTestId = "paper.copyWithPage") {
                    copySelection(state, pageContext = true, via = Analytics.Via.CONTEXT_MENU)
                })
                add(ContextMenuEntry(Strings.get("reader.copyWithCitation"), dataTestId = "paper.copyWithCitation") {
                    copySelectionWithCitation(state, via = Analytics.Via.CONTEXT_MENU)
                })
            }
            // Delete is added for every selected annotation, after its note and copy entries, and
            // is marked destructive so the renderer can set it apart.
            add(ContextMenuEntry(Strings.get("reader.delete"), destructive = true, dataTestId = "paper.delete") {
                state.deleteAnnotation(annotation.id)
            })
        }
        // Whether Send to note appears depends only on canSendToNote, not on selection or
        // annotation, so it can be present with neither.
        if (state.canSendToNote) {
            add(ContextMenuEntry(Strings.get("reader.sendToNote"), dataTestId = "paper.sendToNote") {
                // Send to note reports a selection whenever one exists, and also when neither a
                // selection nor an annotation is set; the annotation surface is reported only for
                // an annotation with no live selection.
                val theme = if (selection != null || annotation == null) {
                    Analytics.ThemeSurface.PDF_SELECTION
                } else {
                    Analytics.ThemeSurface.PDF_ANNOTATION
                }
                state.sendToNote(theme = theme)
            })
        }
        // Similar passages are offered for a live selection or a selected annotation.
        if (selection != null || annotation != null) {
            add(ContextMenuEntry(Strings.get("similar.find"), dataTestId = "paper.similarPassages") {
                // A live selection takes precedence over a selected annotation when both exist, so
                // the related-source value follows the text the user actually dragged over.
                val source = if (selection != null) {
                    Analytics.RelatedSource.SELECTION
                } else {
                    Analytics.RelatedSource.ANNOTATION
                }
                state.findSimilarToSelection(source)
            })
        }
        if (!state.paper.isLocal) {
            add(ContextMenuEntry(Strings.get("reader.openInMendeley"), dataTestId = "context.openInMendeley") {
                // Feature usage is recorded only when the browser actually launched; a failed
                // launch or a local paper logs nothing.
                if (openInMendeley(state.paper)) {
                    Analytics.featureUsed(
                        Analytics.Feature.OPEN_IN_APP,
                        Analytics.Via.CONTEXT_MENU,
                        Analytics.Surface.PDF,
                    )
                }
            })
        }
    }

    /** Block-level actions for a reading-surface figure or table: save and
     *  copy, tables also saving their image. Other item types carry no
     *  block entries. */
    internal fun figureEntryKeys(type: String): List<Pair<String, (ReadingSurfaceModel, ReadingItem) -> Unit>> =
        when (type) {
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

    /** [figureEntryKeys] realized against a concrete item. */
    fun figureEntries(item: ReadingItem, model: ReadingSurfaceModel): List<ContextMenuEntry> =
        figureEntryKeys(item.type).map { (key, action) ->
            ContextMenuEntry(
                Strings.get(key),
                dataTestId = "context." + key.substringAfterLast('.'),
            ) { action(model, item) }
        }

    /** The reading surface's entries over its own public state. */
    fun readingEntries(model: ReadingSurfaceModel): List<ContextMenuEntry> = buildList {
        // Spans and annotation are captured when the menu is built; later actions classify their
        // analytics by these captured values, not by the model's state at click time.
        val spans = model.selectedSpans
        val annotation = model.selectedAnnotation
        if (spans.isNotEmpty()) {
            add(ContextMenuEntry(Strings.get("reading.copy"), dataTestId = "reading.copy") {
                model.copy(false)
            })
            add(ContextMenuEntry(Strings.get("reading.copyWithPage"), dataTestId = "reading.copyWithPage") {
                model.copy(true, Analytics.Via.CONTEXT_MENU)
            })
            add(ContextMenuEntry(Strings.get("reading.copyWithCitation"), dataTestId = "reading.copyWithCitation") {
                model.copyWithCitation(via = Analytics.Via.CONTEXT_MENU)
            })
            add(ContextMenuEntry(Strings.get("reading.highlight"), dataTestId = "reading.highlight") {
                model.annotateSelection("highlight")
            })
            add(ContextMenuEntry(Strings.get("reading.underline"), dataTestId = "reading.underline") {
                model.annotateSelection("underline")
            })
        }
        // Right-clicking existing markup opens its note or deletes it.
        if (annotation != null) {
            // Unlike the PDF menu, every selected annotation here gets "Open note", whether or not
            // a note already exists.
            add(ContextMenuEntry(Strings.get("reader.note.open"), dataTestId = "context.openNote") {
                model.beginNote(annotation)
            })
            add(ContextMenuEntry(Strings.get("reader.delete"), destructive = true, dataTestId = "reading.delete") {
                model.deleteAnnotation(annotation.id)
            })
        }
        if (model.canSendToNote) {
            add(ContextMenuEntry(Strings.get("reader.sendToNote"), dataTestId = "reading.sendToNote") {
                // The reverse test from the PDF menu: markup is reported only when no spans are
                // selected and an annotation is, so an empty state falls back to the selection
                // surface.
                val theme = if (spans.isEmpty() && annotation != null) {
                    Analytics.ThemeSurface.READING_MARKUP
                } else {
                    Analytics.ThemeSurface.READING_SELECTION
                }
                model.sendToNote(theme = theme)
            })
        }
        if (spans.isNotEmpty() || annotation != null) {
            add(ContextMenuEntry(Strings.get("similar.find"), dataTestId = "reading.similarPassages") {
                val source = if (spans.isNotEmpty()) {
                    Analytics.RelatedSource.SELECTION
                } else {
                    Analytics.RelatedSource.ANNOTATION
                }
                model.findSimilar(source)
            })
        }
        // Same rule as the PDF menu: only non-local papers offer the web reader, and analytics is
        // tagged with the reading surface instead.
        if (!model.state.paper.isLocal) {
            add(ContextMenuEntry(Strings.get("reader.openInMendeley"), dataTestId = "context.openInMendeley") {
                if (openInMendeley(model.state.paper)) {
                    Analytics.featureUsed(
                        Analytics.Feature.OPEN_IN_APP,
                        Analytics.Via.CONTEXT_MENU,
                        Analytics.Surface.READING,
                    )
                }
            })
        }
    }
}

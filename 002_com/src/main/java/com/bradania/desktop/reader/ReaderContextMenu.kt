package com.bradania.desktop.reader

import com.bradania.desktop.auth.browse
import com.bradania.desktop.export.zoteroSelectUri
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reading.ReadingSurfaceModel
import com.bradania.desktop.ui.ContextMenuEntry
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.AnnotationKind
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.GuideDefinitionVia
import com.bradania.zotero.reader.FreeTextRotation
import com.bradania.zotero.reader.StructureOpen
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.zotero.AccountStore
import java.io.File

/**
 * Context-menu entries for the PDF reader ([pdfEntries]) and the Reading
 * surface ([readingEntries], [figureEntries]).
 */
object ReaderContextMenu {
  /** The `zotero://select` URI for a library item. */
  fun zoteroSelectUrl(paper: OpenPaper): String = zoteroSelectUri(paper.documentId, paper.groupId)

  /** The web-library fallback when the Zotero desktop app is not installed —
   *  the item page in the personal library or the group. */
  fun zoteroWebUrl(paper: OpenPaper, userId: String): String =
    if (!paper.groupId.isNullOrEmpty()) {
      "https://www.zotero.org/groups/${paper.groupId}/items/${paper.documentId}"
    } else {
      "https://www.zotero.org/users/$userId/items/${paper.documentId}"
    }

  /**
   * "Open in Zotero": opens the item in the installed Zotero via
   * `zotero://select`, or in the web library when no handler is registered.
   * Returns false for a local file and when opening fails.
   */
  fun openInZotero(
    paper: OpenPaper,
    hasZoteroApp: () -> Boolean = ::zoteroSchemeRegistered,
  ): Boolean {
    // A file from outside the library has no Zotero item.
    if (paper.isLocal) return false
    val url =
      if (hasZoteroApp()) {
        zoteroSelectUrl(paper)
      } else {
        // With no Zotero app the item opens in the web library, under the group when there is one,
        // otherwise under the active account id.
        zoteroWebUrl(paper, AccountStore.activeIdOrAnonymous)
      }
    // Any exception from browse, such as no desktop browse support, turns into false, so the
    // caller records no analytics for a failed open.
    return runCatching { browse(url) }.isSuccess
  }

  /**
   * Is a `zotero://` handler registered on this machine? Any failure answers
   * "not installed", which falls back to the web library.
   */
  private fun zoteroSchemeRegistered(): Boolean =
    runCatching {
      // The when must stay exhaustive over the Os values; a new platform fails to compile here
      // rather than silently answering false.
      when (DesktopPlatform.os) {
        DesktopPlatform.Os.WINDOWS -> {
          // Queries the registry for the scheme's open command.
          val process =
            ProcessBuilder("reg.exe", "query", "HKCR\\zotero\\shell\\open\\command", "/ve")
              .redirectErrorStream(true)
              .start()
          // Drains the merged output before waiting, so a full pipe cannot block reg.exe and stall
          // waitFor.
          process.inputStream.readAllBytes()
          // Exit code 0 means the key exists and a handler is registered; any other code reads as
          // not installed.
          process.waitFor() == 0
        }
        DesktopPlatform.Os.MACOS -> File("/Applications/Zotero.app").exists()
        // Not detected on Linux.
        DesktopPlatform.Os.LINUX -> false
      }
    }.getOrDefault(false)

  /**
   * The items for a right click on the PDF, driven by the current selection
   * and the selected annotation.
   */
  fun pdfEntries(state: ReaderState): List<ContextMenuEntry> {
    val out = mutableListOf<ContextMenuEntry>()
    // The figure under the pointer can be pinned only while a figure slot is offered.
    val context = state.contextFigure
    // A contextFigure alone is not enough; without an offered slot the pin entry is left out even
    // when a figure is under the pointer.
    val pinTarget = if (state.figureSlotOffered) context else null
    if (pinTarget != null) {
      out +=
        ContextMenuEntry(Strings.get("figureSlot.pinNamed", slotLabel(pinTarget)), command = "context.pinFigure") {
          state.pinFigure(pinTarget.id)
        }
    }
    val selection = state.selection
    val annotation = state.selectedAnnotation
    if (selection != null) {
      out +=
        ContextMenuEntry(Strings.get("reader.copy"), command = "paper.copy") {
          copySelection(state, false)
        }
      // Copy with the page reference attached.
      out +=
        ContextMenuEntry(Strings.get("reader.copyWithPage"), command = "paper.copyWithPage") {
          copySelection(state, true, Analytics.Via.CONTEXT_MENU)
        }
      // Leaves the clipboard with the citation attached.
      out +=
        ContextMenuEntry(Strings.get("reader.copyWithCitation"), command = "paper.copyWithCitation") {
          copySelectionWithCitation(state, Analytics.Via.CONTEXT_MENU)
        }
      out += translateEntry(state)
      // Guided structure: offered only when the selection names a recognizable structure.
      structureEntry(state)?.let(out::add)
      out +=
        ContextMenuEntry(Strings.get("reader.highlight"), command = "paper.highlight") {
          state.annotateSelection("highlight")
        }
      out +=
        ContextMenuEntry(Strings.get("reader.underline"), command = "paper.underline") {
          state.annotateSelection("underline")
        }
    }
    if (annotation != null) {
      // On a markup the entry opens its note, or adds one when there is none.
      if (MarkupNotes.isMarkup(annotation)) {
        val hasNote = state.markupNote(annotation.id) != null
        out +=
          ContextMenuEntry(
            Strings.get(if (hasNote) "reader.note.open" else "reader.markupNote.add"),
            command = if (hasNote) "context.openNote" else "context.addNote",
          ) {
            state.openMarkupNote(annotation.id)
          }
      }
      // Editing and rotating exist only for a free text annotation.
      if (annotation.kind == "text") {
        out +=
          ContextMenuEntry(Strings.get("reader.note.edit"), command = "context.editText") {
            state.editFreeText(annotation.id)
          }
        // Quarter turns in both directions are always offered.
        out +=
          ContextMenuEntry(Strings.get("reader.rotate.cw"), command = "context.rotateText") {
            // A negative angle is the clockwise turn here, matching the "rotate.cw" label;
            // swapping the signs would invert both entries.
            state.rotateSelectedFreeText(-90.0)
          }
        out +=
          ContextMenuEntry(Strings.get("reader.rotate.ccw"), command = "context.rotateText") {
            state.rotateSelectedFreeText(90.0)
          }
        // Reset is offered only while the normalized rotation is not upright.
        if (Math.abs(FreeTextRotation.normalizeDegrees(annotation.rotation ?: 0.0)) >= 0.5) {
          out +=
            ContextMenuEntry(Strings.get("reader.rotate.reset"), command = "context.rotateText") {
              state.resetSelectedFreeTextRotation()
            }
        }
      }
      // A sticky note opens its own note and never offers the passage entries, even when it
      // carries text.
      if (annotation.kind == "sticky_note") {
        out +=
          ContextMenuEntry(Strings.get("reader.note.open"), command = "context.openNote") {
            state.showNote(annotation.id)
          }
      } else if (annotation.text != null) {
        // The annotated passage offers the same copy, translate and structure entries as a selection.
        out +=
          ContextMenuEntry(Strings.get("reader.copyWithPage"), command = "paper.copyWithPage") {
            copySelection(state, true, Analytics.Via.CONTEXT_MENU)
          }
        out +=
          ContextMenuEntry(Strings.get("reader.copyWithCitation"), command = "paper.copyWithCitation") {
            copySelectionWithCitation(state, Analytics.Via.CONTEXT_MENU)
          }
        out += translateEntry(state)
        structureEntry(state)?.let(out::add)
      }
      out +=
        ContextMenuEntry(Strings.get("reader.delete"), danger = true, command = "paper.delete") {
          state.deleteAnnotation(annotation.id)
        }
    }
    if (state.canSendToNote) {
      out +=
        ContextMenuEntry(Strings.get("reader.sendToNote"), command = "paper.sendToNote") {
          state.sendToNote(
            surface =
              if (annotation != null && selection == null) {
                Analytics.ThemeSurface.PDF_ANNOTATION
              } else {
                Analytics.ThemeSurface.PDF_SELECTION
              },
          )
        }
    }
    // The source records whether a selection or an annotation started the search.
    if (selection != null || annotation != null) {
      out +=
        ContextMenuEntry(Strings.get("similar.find"), command = "paper.similarPassages") {
          // The selection takes priority over the annotation when both are present, matching the
          // send-to-note source above.
          state.findSimilarToSelection(when {
            selection != null -> Analytics.RelatedSource.SELECTION
            else -> Analytics.RelatedSource.ANNOTATION
          })
        }
    }
    // Not offered for a local PDF: there is no Zotero item to open.
    if (!state.paper.isLocal) {
      out +=
        ContextMenuEntry(Strings.get("reader.openInZotero"), command = "context.openInZotero") {
          // Usage is recorded only when the open succeeded.
          if (openInZotero(state.paper)) {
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

  private fun translateEntry(state: ReaderState): ContextMenuEntry =
    ContextMenuEntry(Strings.get("reader.translateSelection"), command = "paper.translateSelection") {
      translateSelection(state, Analytics.Via.CONTEXT_MENU)
    }

  private fun readingTranslateEntry(model: ReadingSurfaceModel): ContextMenuEntry =
    ContextMenuEntry(Strings.get("reader.translateSelection"), command = "reading.translateSelection") {
      // The quoted selection goes to the reader's selection translation, as on the PDF side.
      model.getSelectedQuote()?.let { model.state.translateSelection(it.text, Analytics.Via.CONTEXT_MENU, Analytics.Surface.READING) }
    }

  /**
   * The Guided Structure entry for the quoted selection; absent when the text
   * is not offered by [StructureOpen].
   */
  private fun structureEntry(state: ReaderState): ContextMenuEntry? {
    // A missing quote or one that StructureOpen does not offer yields no entry, so the caller adds
    // nothing.
    val quote = quotedSelection(state)?.text ?: return null
    val guided = quote.takeIf(StructureOpen::offersSelection) ?: return null
    return ContextMenuEntry(Strings.get("reader.structures.open"), command = "paper.viewStructure") {
      state.openStructureForSelection(guided, Analytics.Via.CONTEXT_MENU)
    }
  }

  /**
   * The items for a figure or table block in the Reading surface. Each entry's
   * id is `context.` plus the last segment of its string key.
   */
  fun figureEntries(
    item: ReadingItem,
    model: ReadingSurfaceModel,
  ): List<ContextMenuEntry> =
    figureEntryKeys(item.type).map { (key, action) ->
      ContextMenuEntry(Strings.get(key), command = "context.${key.substringAfterLast('.')}") {
        action(model, item)
      }
    }

  /** Which [figureEntries] a block of [type] offers, in menu order. */
  internal fun figureEntryKeys(
    type: String,
  ): List<Pair<String, (ReadingSurfaceModel, ReadingItem) -> Unit>> =
    when (type) {
      "figure" ->
        listOf(
          "reading.block.saveFigure" to { m, it -> m.saveFigure(it) },
          "reading.block.copyFigure" to { m, it -> m.copyFigure(it) },
        )
      "table" ->
        listOf(
          "reading.block.saveTable" to { m, it -> m.saveTable(it) },
          "reading.block.copyTable" to { m, it -> m.copyTable(it) },
          "reading.block.saveTableImage" to { m, it -> m.saveFigure(it) },
        )
      else -> emptyList()
    }

  /**
   * The items for a right click in the Reading surface, driven by the selected
   * spans and the selected annotation.
   */
  fun readingEntries(model: ReadingSurfaceModel): List<ContextMenuEntry> {
    val out = mutableListOf<ContextMenuEntry>()
    val spans = model.selectedSpans
    val annotation = model.selectedAnnotation
    if (spans.isNotEmpty()) {
      // With a reading guide active, offer jumping to the definition of the selected text.
      model.state.readingGuide?.let { guide ->
        val definition = model.copyText(false)?.let { guide.context?.abbreviations?.definition(it) }
        if (definition != null) {
          out +=
            ContextMenuEntry(Strings.get("reader.guide.definition.go"), command = "reading.definition") {
              // The selection is cleared before jumping, so the landing is not drawn with the old
              // selection still showing.
              model.clearSelection()
              landDefinition(model.state, guide, definition, GuideDefinitionVia.MENU)
            }
        }
      }
      out += ContextMenuEntry(Strings.get("reading.copy"), command = "reading.copy") { model.copy(false) }
      // Copy with the page reference attached.
      out +=
        ContextMenuEntry(Strings.get("reading.copyWithPage"), command = "reading.copyWithPage") {
          model.copy(true, Analytics.Via.CONTEXT_MENU)
        }
      // Leaves the clipboard with the citation attached.
      out +=
        ContextMenuEntry(Strings.get("reading.copyWithCitation"), command = "reading.copyWithCitation") {
          model.copyWithCitation(Analytics.Via.CONTEXT_MENU)
        }
      out += readingTranslateEntry(model)
      // Guided structure: same entry as the PDF menu.
      readingStructureEntry(model)?.let(out::add)
      out += ContextMenuEntry(Strings.get("reading.highlight"), command = "reading.highlight") { model.annotateSelection("highlight") }
      out += ContextMenuEntry(Strings.get("reading.underline"), command = "reading.underline") { model.annotateSelection("underline") }
    }
    if (annotation != null) {
      // An annotation with a quote also offers translation and the structure entry.
      if (model.getSelectedQuote() != null) {
        out += readingTranslateEntry(model)
        readingStructureEntry(model)?.let(out::add)
      }
      if (
        MarkupNotes.isMarkup(annotation) || AnnotationKind.BODY_IN_TEXT.contains(annotation.kind)
      ) {
        out +=
          ContextMenuEntry(Strings.get("reader.note.open"), command = "context.openNote") {
            model.beginNote(annotation)
          }
      }
      out +=
        ContextMenuEntry(Strings.get("reader.delete"), danger = true, command = "reading.delete") {
          model.deleteAnnotation(annotation.id)
        }
    }
    if (model.canSendToNote) {
      out +=
        ContextMenuEntry(Strings.get("reader.sendToNote"), command = "reading.sendToNote") {
          model.sendToNote(
            surface =
              if (spans.isEmpty() && annotation != null) {
                Analytics.ThemeSurface.READING_MARKUP
              } else {
                Analytics.ThemeSurface.READING_SELECTION
              },
          )
        }
    }
    // The source records whether a selection or an annotation started the search.
    if (spans.isNotEmpty() || annotation != null) {
      out +=
        ContextMenuEntry(Strings.get("similar.find"), command = "reading.similarPassages") {
          model.findSimilar(when {
            // Spans take priority over the annotation when both are selected.
            spans.isNotEmpty() -> Analytics.RelatedSource.SELECTION
            else -> Analytics.RelatedSource.ANNOTATION
          })
        }
    }
    // Not offered for a local paper: there is no Zotero item to open.
    if (!model.state.paper.isLocal) {
      out +=
        ContextMenuEntry(Strings.get("reader.openInZotero"), command = "context.openInZotero") {
          if (openInZotero(model.state.paper)) {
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

  /**
   * The Reading-surface twin of [structureEntry]: the Guided Structure entry
   * for the selected quote, absent when the text is not offered.
   */
  private fun readingStructureEntry(model: ReadingSurfaceModel): ContextMenuEntry? {
    // Uses the model's selected quote rather than the PDF selection, unlike structureEntry.
    val quote = model.getSelectedQuote()?.text ?: return null
    val guided = quote.takeIf(StructureOpen::offersSelection) ?: return null
    // The id prefix differs from the PDF entry so the two surfaces stay distinguishable, while
    // both open the structure through the shared state.
    return ContextMenuEntry(Strings.get("reader.structures.open"), command = "reading.viewStructure") {
      model.state.openStructureForSelection(guided, Analytics.Via.CONTEXT_MENU)
    }
  }
}

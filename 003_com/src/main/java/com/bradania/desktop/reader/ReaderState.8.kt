package com.bradania.desktop.reader

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.reader.HighlightPen
import com.bradania.mendeley.reader.MarkupRepeat
import com.bradania.mendeley.reader.TextCaptureOutcome
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** State and logic for the reader screen. */
class ReaderState(
    private val paper: OpenPaper,
    private val scope: CoroutineScope,
    private val session: PaperSession,
    markupNoticeState: MutableState<MarkupNotice?>,
    armedToolState: MutableState<Tool>,
    markerOutcomeState: MutableState<TextCaptureOutcome?>,
    hiddenState: MutableState<Set<HideOption>>,
) {
  class MarkupNotice(val removedKind: String?)

  class MarkupPress(val decision: MarkupRepeat.Decision, val edit: Job?)

  enum class Tool {
    SELECT,
    STICKY,
    AREA,
    PEN,
    ERASER,
    MARKER,
  }

  var markupNotice by markupNoticeState
    private set
  private var armedTool by armedToolState
  var markerOutcome by markerOutcomeState
    internal set
  var hidden by hiddenState
    private set

  /**
   * The passage that would go to the note right now: the live selection if there is one,
   * otherwise the selected annotation. Null when there is nothing to send.
   */
  val selectedPassage: NotePassage?
    get() {
      // The selection is read once into a local, so a change partway through this getter cannot
      // mix two selections.
      val selection = selection
      if (selection != null) {
        return NotePassage(
            quote = selection.text,
            pages = listOf(selection.pageIndex),
            source = NoteSource.pdfSelection(paper, selection.pageIndex, selection.range),
        )
      }
      val annotation = selectedAnnotation ?: return null
      val pages = annotationPages(annotation.id)
      val source = NoteSource.annotation(paper, annotation, pages, NoteSource.Mode.PDF)
      // A sticky note's own text is the note; a markup carries the text of its attached note.
      val notePassage =
          if (annotation.kind == "sticky_note")
              NotePassage(quote = null, pages = pages, note = annotation.text, source = source)
          else
              NotePassage(
                  quote = annotation.displayText,
                  pages = pages,
                  note = markupNoteText(annotation.id),
                  source = source,
              )
      // A passage with nothing in it is turned into null, so canSendToNote and sendToNote treat it
      // as nothing to send.
      return notePassage.takeUnless { it.isEmpty }
    }

  /** A note is beside the paper and there is something to send. */
  val canSendToNote: Boolean
    get() = noteBeside != null && selectedPassage != null

  fun sendToNote(
      passage: NotePassage? = selectedPassage,
      section: String? = ResearchThemes.sendTarget(noteBeside),
      surface: Analytics.ThemeSurface =
          if (selection != null) Analytics.ThemeSurface.PDF_SELECTION
          else Analytics.ThemeSurface.PDF_ANNOTATION,
  ): Boolean {
    // With no note beside the paper, or an empty passage, nothing is counted or launched and false
    // is returned.
    val target = noteBeside ?: return false
    if (passage == null || passage.isEmpty) return false

    HintCenter.featureUsed(HintId.RESEARCH_THEME)
    Analytics.themeSent(surface)
    scope.launch {
      // A failed send is reported as NOT_LOADED; cancellation still propagates.
      val result =
          try {
            SendToNote.send(paper, pageLabels, passage, target, section)
          } catch (error: CancellationException) {
            throw error
          } catch (error: Throwable) {
            Log.w("BradaniaReader", "send to note: ${error::class.simpleName}")
            NoteDocument.Appended.NOT_LOADED
          }
      setNoteSent(result)
    }
    // True means the send was started, not that it succeeded; the outcome arrives later through
    // setNoteSent.
    return true
  }

  /**
   * Marks the current selection with [kind], or removes or recolours a matching mark that is
   * already there.
   */
  fun annotateSelection(kind: String) {
    val selection = selection ?: return
    // The entitlement check comes before the empty-rects check, so a press with an empty selection
    // still goes through the paywall and may stop for the free surface.
    if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, onStop = freeSurface)) return
    if (selection.rects.isEmpty()) return
    // Only highlights take the palette colour.
    val color = if (kind == "highlight") PALETTE[paletteIndex] else null
    val positions = selection.rects.map { AnnotationPosition.fromPageRect(it, selection.pageIndex) }
    val decision = pressOnMarkup(kind, positions, color).decision
    // Remove and Recolor were already carried out inside pressOnMarkup, so only Create falls
    // through to add a new mark; every decision but AlreadyMarked drops the selection.
    when (decision) {
        MarkupRepeat.Decision.AlreadyMarked -> return
        is MarkupRepeat.Decision.Remove -> {
            clearSelection()
            return
        }
        is MarkupRepeat.Decision.Recolor -> {
            clearSelection()
            return
        }
        MarkupRepeat.Decision.Create -> Unit
    }

    session.edit { annotateSelectionEdit(kind, positions, selection, color) }
    HintCenter.featureUsed(HintId.READER_BASICS)
    HintCenter.markupMade()
    clearSelection()
  }

  private suspend fun PaperSession.annotateSelectionEdit(
      kind: String,
      positions: List<AnnotationPosition>,
      selection: Selection,
      color: Triple<Int, Int, Int>?,
  ) {
    val annotation =
        drawing.add(
            StoredAnnotation(
                id = newAnnotationId(),
                kind = kind,
                positions = positions,
                text = selection.text,
                displayText = selection.text,
                colorR = color?.first,
                colorG = color?.second,
                colorB = color?.third,
                attributes = SearchTextCapture.annotationAttributes(selection),
            ))
    persistMarks(annotation)
  }

  /**
   * Decides what pressing [kind] on [positions] does and carries it out: the same mark again
   * removes it, another colour recolours it.
   *
   * [picked] is the colour the caller holds, or null to let [MarkupRepeat.colorInHand] choose.
   */
  internal fun pressOnMarkup(
      kind: String,
      positions: List<AnnotationPosition>,
      picked: Triple<Int, Int, Int>?,
  ): MarkupPress {
    // A caller that holds no colour gets whatever colourInHand picks for this kind; pressOnMarkup
    // uses that same colour to decide and to recolour.
    val color = MarkupRepeat.colorInHand(kind, picked)
    val decision =
        MarkupRepeat.decide(
            positions,
            MarkupRepeat.rgb(color),
            MarkupRepeat.marks(kind, shownHighlights),
        )
    // The notice is reset on every press, so a notice from an earlier press never outlives a
    // Create or Recolor.
    markupNotice =
        when (decision) {
            is MarkupRepeat.Decision.Remove -> MarkupNotice(kind)
            // A press that changed nothing still gets a notice.
            MarkupRepeat.Decision.AlreadyMarked -> MarkupNotice(null)
            is MarkupRepeat.Decision.Recolor,
            MarkupRepeat.Decision.Create,
            -> null
          }
    val edit =
        when (decision) {
          is MarkupRepeat.Decision.Remove -> {
            // The selection is dropped before the edit runs, so the screen never keeps pointing at
            // an id that is about to disappear.
            if (decision.ids.any { it == selectedAnnotationId }) selectedAnnotationId = null
            // A removed markup takes its attached note with it.
            val noteIds = decision.ids.mapNotNull { markupNote(it)?.id }
            // Close the folds of the removed markups and their notes.
            openNoteIds = openNoteIds - decision.ids.toSet() - noteIds.toSet()
            session.edit { pressOnMarkupEdit(decision, noteIds) }
          }
          is MarkupRepeat.Decision.Recolor -> session.edit { pressOnMarkupRecolor(decision, color) }
          MarkupRepeat.Decision.AlreadyMarked,
          MarkupRepeat.Decision.Create,
          -> null
        }
    // edit is null for AlreadyMarked and Create, because neither queues a session edit here.
    return MarkupPress(decision, edit)
  }

  /** Clears [notice] if it is still the one shown. */
  fun dismissMarkupNotice(notice: MarkupNotice) {
    // The check is by identity, so dismissing an older notice never clears a newer one built with
    // the same removedKind.
    if (markupNotice === notice) markupNotice = null
  }

  /** Turns a marker stroke on [pageIndex] into a mark on the text under it. */
  fun captureMarkerStroke(pageIndex: Int, points: FloatArray): Job? {
    // Without a loaded document, null is returned and markerOutcome is left as it was.
    if (document == null) return null
    if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, onStop = freeSurface)) {
      markerOutcome = TextCaptureOutcome.NOT_ENTITLED
      return null
    }
    // No area to search under the stroke.
    val bounds = HighlightPen.searchRect(points)
    if (bounds == null) {
      markerOutcome = TextCaptureOutcome.NO_SELECTION
      return null
    }
    // The colour is read now, so a palette change while the capture runs does not affect this
    // stroke.
    val color = PALETTE[paletteIndex]
    return scope.launch { captureMarkerStrokeEdit(pageIndex, bounds, color) }
  }

  /** Deletes annotation [id] together with its attached note. */
  fun deleteAnnotation(id: String) {
    if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, onStop = freeSurface)) return
    if (selectedAnnotationId == id) selectedAnnotationId = null
    val note = markupNote(id)
    // The fold is closed for the annotation and its note, if it has one, before the delete edit is
    // queued.
    openNoteIds = openNoteIds - id - listOfNotNull(note?.id)
    session.edit { deleteAnnotationEdit(id, note) }
  }

  fun recolorAnnotation(id: String, index: Int) {
    if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, onStop = freeSurface)) return
    session.edit { recolorAnnotationEdit(id, index) }
  }

  /** The armed tool; leaving the marker clears its last outcome. */
  var tool: Tool
    get() = armedTool
    private set(value) {
      armedTool = value
      // Clearing the outcome here covers every path away from the marker, including putToolAway.
      if (value != Tool.MARKER) markerOutcome = null
    }

  fun putToolAway() {
    if (tool != Tool.SELECT) tool = Tool.SELECT
  }

  fun toggleTool(target: Tool) {
    // Pressing the armed tool again, or pressing SELECT, disarms the tool, and neither of these is
    // paywalled.
    if (tool == target || target == Tool.SELECT) {
      tool = Tool.SELECT
    } else {
      val gate = when (target) {
        // Ink tools sit behind their own gate; every other tool uses the annotate gate.
        Tool.PEN, Tool.ERASER -> Analytics.PaywallGate.INK
        else -> Analytics.PaywallGate.ANNOTATE
      }
      if (!Paywall.require(gate, onStop = freeSurface)) return
      // Arming a tool clears the selection and any sticky draft, so no earlier interaction carries
      // into the new tool.
      clearSelection()
      setStickyDraft(null)
      tool = target
      showAnnotations() // arming a tool makes the annotations visible
    }
  }

  val inkHidden: Boolean
    get() = HideOption.INK in hidden

  companion object {
    private val PALETTE =
        listOf(
            Triple(255, 214, 10), // yellow
            Triple(94, 224, 126), // green
            Triple(255, 159, 120), // coral
            Triple(120, 190, 255), // blue
            Triple(245, 245, 247), // chalk
        )
  }
}

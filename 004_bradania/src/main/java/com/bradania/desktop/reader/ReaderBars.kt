package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.desktop.cite.CopyWithCitation
import com.bradania.desktop.cite.QuotedPassage
import com.bradania.desktop.companion.CompanionDocuments
import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.companion.NoteOutline
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.PaletteSwatch
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.FreeTextRotation
import com.bradania.zotero.sync.SyncFailureKind
import com.bradania.zotero.zotero.ZoteroRefusal

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

import kotlin.math.absoluteValue

import kotlinx.coroutines.delay

/** The label for a waiting notice: with unsent notes there is something to retry; without them
 *  there is nothing to do but close the notice. */
fun waitingNoticeKey(waiting: PaperSession.Waiting): String = when {
  // Whether anything is unsent is checked first, so the idle message wins over the failure kind.
  !waiting.hasUnsent -> "reader.sync.unreachable.idle"
  waiting.kind == SyncFailureKind.OFFLINE -> "reader.sync.waiting.offline"
  else -> "reader.sync.waiting.unreachable"
}

/** The banner shown while the sync cannot reach Zotero. */
@Composable
private fun WaitingNotice(state: ReaderState, waiting: PaperSession.Waiting) {
  Row(
    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer)
      .padding(horizontal = 12.dp, vertical = 2.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      Strings.get(waitingNoticeKey(waiting)),
      Modifier.weight(1f),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSecondaryContainer,
      overflow = TextOverflow.Ellipsis,
      maxLines = 2,
    )
    if (waiting.hasUnsent) {
      // Retry runs a limited sync unless the billing entitlements are unlocked. The same rule
      // applies in SyncNotice's retry.
      TextButton(onClick = { state.session.sync(limited = !BillingStore.entitlements.isUnlocked()) }) {
        Text(Strings.get("reader.sync.retry"))
      }
    } else {
      // Nothing unsent, nothing to retry: close the notice.
      TextButton(onClick = state.session::dismissWaiting) { Text(Strings.get("reader.sync.dismiss")) }
    }
  }
}

/**
 * The notice for annotations not yet sent to Zotero.
 *
 * While the sync cannot reach Zotero the waiting notice shows instead, so the unsent count never
 * sits beside it as a second claim about the same thing.
 */
@Composable
fun SyncNotice(state: ReaderState) {
  // The waiting banner takes the slot and returns early, so the unsent row below never renders in
  // the same frame.
  state.session.waiting?.let {
    WaitingNotice(state, it)
    return
  }
  val unsent = state.session.unsent ?: return
  // A refused push names its reason; the retry button is offered either way.
  val head = when {
    // A paused push uses a different message, which takes the count together with a second fixed
    // argument.
    unsent.paused -> Strings.get("reader.sync.unsent.paused", unsent.count, 8)
    else -> Strings.get("reader.sync.unsent", unsent.count)
  }
  val why = when (unsent.refusal) {
    ZoteroRefusal.FORBIDDEN -> Strings.get("reader.sync.rejected.forbidden")
    ZoteroRefusal.QUOTA -> Strings.get("reader.sync.rejected.quota")
    ZoteroRefusal.AUTH -> Strings.get("reader.sync.rejected.auth")
    null -> null
  }
  // listOfNotNull drops a null reason, so an unrefused push shows only the head, with no trailing
  // space.
  val message = listOfNotNull(head, why).joinToString(" ")
  Row(
    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer).padding(horizontal = 12.dp, vertical = 2.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      message,
      Modifier.weight(1f),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onErrorContainer,
      overflow = TextOverflow.Ellipsis,
      maxLines = 2,
    )
    TextButton(onClick = { state.session.sync(limited = !BillingStore.entitlements.isUnlocked()) }) {
      Text(Strings.get("reader.sync.retry"))
    }
  }
}

/** The result of the last re-anchoring, shown until dismissed; nothing when there is none. */
@Composable
fun ReanchorNotice(state: ReaderState) {
  val report = state.session.lastReanchor ?: return
  val message = Strings.get("reader.status.reanchored", report.moved, report.unresolved)
  // The moved and unresolved counts are passed to the string in that order.
  NoticeRow(message, error = false, onClose = state.session::dismissReanchor)
}

/**
 * The contextual hint for the active tool: the prompt for an armed one-shot tool, the ink bar for
 * the pen and eraser, and the marker bar for the marker. Nothing for the pointer.
 */
@Composable
fun ToolHint(state: ReaderState) {
  val hint = when (state.tool) {
    ReaderState.Tool.STICKY -> Strings.get("reader.tool.note.hint")
    ReaderState.Tool.AREA -> Strings.get("reader.tool.area.hint")
    ReaderState.Tool.TEXT -> Strings.get("reader.tool.text.hint")
    ReaderState.Tool.IMAGE -> Strings.get("reader.tool.image.hint")
    // The pen and eraser share one bar. These branches render their own bar and return, so no
    // notice row is drawn.
    ReaderState.Tool.PEN, ReaderState.Tool.ERASER -> {
      InkToolBar(state)
      return
    }
    ReaderState.Tool.MARKER -> {
      MarkerToolBar(state)
      return
    }
    ReaderState.Tool.SELECT -> return
  }
  // Every armed one-shot tool gets an explicit way out of the mode.
  NoticeRow(hint, error = false, onClose = { state.toggleTool(ReaderState.Tool.SELECT) }, closeLabel = Strings.get("common.cancel"))
}

/** A notice bar with a close button — the shared look of the hint, re-anchor and note notices. */
@Composable
fun NoticeRow(text: String, error: Boolean = false, onClose: () -> Unit, closeLabel: String = Strings.get("common.close")) {
  Row(
    Modifier.fillMaxWidth().background(if (error) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer)
      .padding(horizontal = 12.dp, vertical = 2.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text,
      Modifier.weight(1f),
      style = MaterialTheme.typography.bodySmall,
      color = if (error) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSecondaryContainer,
      overflow = TextOverflow.Ellipsis,
      maxLines = 2,
    )
    TextButton(onClick = onClose) { Text(closeLabel) }
  }
}

/**
 * Shown for a selection or a selected annotation: colors, copy, and delete. A selected annotation
 * shows the palette so it can be recolored. Paints nothing otherwise.
 */
@Composable
fun SelectionBar(state: ReaderState) {
  val selection = state.selection
  val annotation = state.selectedAnnotation
  // Paints nothing in the outline and other non-PDF modes unless the reading split is shown, and
  // nothing at all when there is neither a live selection nor a selected annotation.
  if ((state.mode != ReaderState.Mode.PDF && !state.readingSplitShown) || (selection == null && annotation == null)) return
  Row(
    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)
      .padding(horizontal = 8.dp, vertical = 2.dp)
      .horizontalScroll(rememberScrollState()),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // A highlight with a recorded conflict offers its choices right here instead of the palette.
    val conflict = annotation?.conflictKind
    if (annotation != null && conflict != null) {
      ConflictChoices(state, annotation.id, conflict)
    } else if (annotation?.kind != "sticky_note") {
      // Each palette entry is packed as opaque ARGB. For example, (255, 0, 0) becomes 0xFFFF0000,
      // the same form as the annotation's stored colorArgb that it is compared against.
      ReaderState.PALETTE.forEachIndexed { index, (r, g, b) ->
        val argb = 0xFF000000.toInt() or (r shl 16) or (g shl 8) or b
        // A selected annotation's real color decides the mark; until one exists the armed fill does.
        val chosen = if (annotation != null) annotation.colorArgb == argb else state.paletteIndex == index
        PaletteSwatch(
          index,
          chosen,
          if (annotation != null) {
            // Recoloring the selected annotation — never the armed fill, which belongs to the selection.
            { state.recolorAnnotation(annotation.id, index) }
          } else {
            { state.paletteIndex = index; state.annotateSelection("highlight") }
          },
        )
      }
    }
    if (selection != null) {
      TextButton(onClick = { state.annotateSelection("highlight") }) { Text(Strings.get("reader.highlight")) }
      TextButton(onClick = { state.annotateSelection("underline") }) { Text(Strings.get("reader.underline")) }
      TextButton(onClick = { copySelection(state, withPage = false) }) { Text(Strings.get("reader.copy")) }
      // The page-numbered copy carries the hint anchor for the feature.
      TextButton(onClick = { copySelection(state, withPage = true) }, Modifier.hintAnchor(HintId.COPY_WITH_PAGE)) {
        Text(Strings.get("reader.copy.withPage"))
      }
      TextButton(onClick = { copySelectionWithCitation(state) }) { Text(Strings.get("reader.copy.citation")) }
    }
    if (annotation != null) {
      if (MarkupNotes.isMarkup(annotation)) {
        // The button names what opening it will do.
        val hasNote = state.markupNote(annotation.id) != null
        TextButton(onClick = { state.openMarkupNote(annotation.id) }) {
          Text(Strings.get(if (hasNote) "reader.note.open" else "reader.markupNote.add"))
        }
      }
      if (annotation.kind == "text") {
        TextButton(onClick = { state.editFreeText(annotation.id) }) { Text(Strings.get("reader.edit")) }
        FreeTextRotateButtons(state, annotation)
      }
      if (annotation.kind == "sticky_note") {
        TextButton(onClick = { state.showNote(annotation.id) }) { Text(Strings.get("reader.note.open")) }
      } else if (annotation.text != null) {
        // An annotation with text can be copied with its page or as a citation.
        TextButton(onClick = { copySelection(state, withPage = true) }) { Text(Strings.get("reader.copy.withPage")) }
        TextButton(onClick = { copySelectionWithCitation(state) }) { Text(Strings.get("reader.copy.citation")) }
      }
      TextButton(onClick = { state.deleteAnnotation(annotation.id) }) { Text(Strings.get("reader.delete")) }
    }
    // Find passages similar to the selected one.
    TextButton(onClick = { state.findSimilarToSelection() }) { Text(Strings.get("reader.findSimilar")) }
    // Push the selection into the note beside the book, where that is possible.
    if (state.canSendToNote) {
      TextButton(onClick = { state.sendToNote() }) { Text(Strings.get("reader.sendToNote")) }
      // Only a Markdown note is shaped for sections; a plain text body has nothing to pick.
      SendTargetMenu(state)
    }
    TextButton(onClick = { state.clearSelection() }) { Text(Strings.get("reader.clear")) }
  }
}

/** The selected free text's two quarter-turn buttons and a reset, which is enabled only while the
 *  text is turned. */
@Composable
private fun FreeTextRotateButtons(state: ReaderState, annotation: StoredHighlight) {
  // A missing rotation counts as upright.
  val rotation = annotation.rotation ?: 0.0
  // This tolerance of half a degree keeps near-upright values, after normalization, from enabling
  // the reset.
  val rotated = FreeTextRotation.normalizeDegrees(rotation).absoluteValue >= 0.5
  IconTip(Strings.get("reader.rotate.ccw")) {
    IconButton(onClick = { state.rotateSelectedFreeText(90.0) }, modifier = Modifier.size(32.dp)) {
      Icon(Icons.Filled.Refresh, null)
    }
  }
  IconTip(Strings.get("reader.rotate.cw")) {
    IconButton(onClick = { state.rotateSelectedFreeText(-90.0) }, modifier = Modifier.size(32.dp)) {
      Icon(Icons.Filled.Refresh, null)
    }
  }
  // Back to upright.
  IconTip(Strings.get("reader.rotate.reset")) {
    IconButton(onClick = { state.resetSelectedFreeTextRotation() }, enabled = rotated, modifier = Modifier.size(32.dp)) {
      Icon(Icons.Filled.Refresh, null)
    }
  }
}

/**
 * The menu beside the send button: pick the ## section a push lands under, or none.
 *
 * Hidden when there is nothing to aim at: no note beside the book, or a note that is not Markdown.
 * A note without any ## yet still shows the menu, so "none" stays pickable.
 */
@Composable
private fun SendTargetMenu(state: ReaderState) {
  val note = state.noteBeside ?: return
  if (!NoteDocument.isMarkdown(note)) return
  // The open state is local to this composable, so it resets when the bar leaves composition.
  var open by remember { mutableStateOf(false) }
  Box(Modifier, contentAlignment = Alignment.TopStart) {
    IconTip(Strings.get("outline.send.where")) {
      IconButton(onClick = { open = true }, modifier = Modifier.size(28.dp)) {
        Icon(Icons.Filled.Refresh, null)
      }
    }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
      // The held buffer wins once the note is open; an unopened note is read from disk.
      val text = (CompanionDocuments.held(note) as? NoteDocument)?.text
        ?: runCatching { note.readText() }.getOrDefault("")
      // Parsing is remembered per text, so reopening the menu on an unchanged note does not
      // re-parse it.
      val outline = remember(text) { NoteOutline.parse(text) }
      val picked = ResearchThemes.targetSection(note)
      outline.sections.forEach { section ->
        val title = section.title
        // Sections without a heading line, such as text before the first ##, or with an empty
        // title can't be named as a target, so they are skipped.
        if (section.headingLine == null || title.isEmpty()) return@forEach
        DropdownMenuItem(
          text = { Text(Strings.get("outline.send.target", title), maxLines = 1, overflow = TextOverflow.Ellipsis) },
          leadingIcon = {
            if (title == picked) Icon(Icons.Outlined.Check, null, Modifier.size(18.dp))
          },
          onClick = {
            open = false
            ResearchThemes.setTargetSection(note, title)
            // The pick pushes, not just stores: choosing a destination and sending are one gesture.
            state.sendToNote(section = title)
          },
        )
      }
      DropdownMenuItem(
        text = { Text(Strings.get("outline.send.none")) },
        leadingIcon = {
          if (picked == null) Icon(Icons.Outlined.Check, null, Modifier.size(18.dp))
        },
        onClick = {
          open = false
          ResearchThemes.setTargetSection(note, null)
          state.sendToNote(section = null)
        },
      )
    }
  }
}

/** The outcome of the last push, as a notice row until dismissed. */
@Composable
fun NoteSentNotice(state: ReaderState) {
  val result = state.noteSent ?: return
  // Every result other than DONE is shown as an error row.
  val error = result != NoteDocument.Appended.DONE
  // A success vanishes on its own after a moment; a failure stays until dismissed. Keyed on the
  // result and the note, so each push gets its own few seconds.
  if (!error) LaunchedEffect(result, state.noteBeside) {
    delay(NOTE_SENT_MILLIS)
    state.dismissNoteSent()
  }
  val key = when (result) {
    NoteDocument.Appended.DONE -> "reader.sendToNote.done"
    NoteDocument.Appended.READ_ONLY -> "reader.sendToNote.readOnly"
    NoteDocument.Appended.CONFLICT -> "reader.sendToNote.conflict"
    NoteDocument.Appended.NOT_LOADED -> "reader.sendToNote.failed"
  }
  // With no note beside, the name argument is an empty string.
  val message = Strings.get(key, state.noteBeside?.name ?: "")
  NoticeRow(message, error, onClose = state::dismissNoteSent)
}

/** How long a successful push's confirmation is allowed to linger. */
private const val NOTE_SENT_MILLIS = 2_500L

/** The outcome of the last markup drop: which markup was removed, or that nothing was. Dismisses
 *  itself after a moment. */
@Composable
fun MarkupNoticeRow(state: ReaderState) {
  val notice = state.markupNotice ?: return
  // Keyed on the notice itself, so a newer notice cancels the old timer. Passing the notice to
  // dismiss lets the state ignore a timer that fires for one already replaced.
  LaunchedEffect(notice) {
    delay(MARKUP_NOTICE_MILLIS)
    // This runs 6 s after the notice first composed, not after its last recomposition.
    state.dismissMarkupNotice(notice)
  }
  val message = if (notice.removedKind == null) {
    Strings.get("reader.markup.already")
  } else {
    Strings.get(
      "reader.markup.removed",
      Strings.get(if (notice.removedKind == "underline") "reader.underline" else "reader.highlight"),
    )
  }
  NoticeRow(message, error = false, onClose = { state.dismissMarkupNotice(notice) })
}

/** How long a markup confirmation is allowed to linger. */
private const val MARKUP_NOTICE_MILLIS = 6_000L

/** The live selection as the passage it would copy (page number included), or null when nothing
 *  with text is selected. The one source for every copy gesture, so they never disagree about
 *  what "copy with page" yields. */
fun quotedSelection(state: ReaderState): QuotedPassage? {
  val selection = state.selection
  val annotation = state.selectedAnnotation
  // A live selection's text wins over the selected annotation's text. With neither, there is
  // nothing to copy and every copy gesture becomes a no-op.
  val text = selection?.text ?: annotation?.displayText ?: return null
  // A selection is its own one page; an existing highlight may span several, so the copy names
  // every page the mark touches.
  val pages = when {
    // The page list follows the same precedence as the text, so the text and the pages always come
    // from the same source.
    selection != null -> listOf(selection.pageIndex)
    annotation != null -> state.annotationPages(annotation.id)
    else -> return null
  }
  // The page labels, so the copied reference matches what the page shows.
  return QuotedPassage(text, pages, state.pageLabels)
}

/** Copy the live selection (or the selected annotation's text) to the clipboard. */
fun copySelection(state: ReaderState, withPage: Boolean, via: Analytics.Via = Analytics.Via.BUTTON) {
  val passage = quotedSelection(state) ?: return
  val text = if (withPage) passage.withPage else passage.text
  // Using the page-numbered copy resolves the hint; a plain copy offers it.
  if (withPage) HintCenter.featureUsed(HintId.COPY_WITH_PAGE) else HintCenter.offer(HintId.COPY_WITH_PAGE)
  // The clipboard is set with no owner, so no callback fires when another app takes the clipboard.
  Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
  // Only the page-numbered copy is counted as feature use.
  if (withPage) Analytics.featureUsed(Analytics.Feature.COPY_WITH_PAGE, via, Analytics.Surface.PDF)
}

/** Copy the passage together with its citation; false when there is nothing to copy. */
fun copySelectionWithCitation(state: ReaderState, via: Analytics.Via = Analytics.Via.BUTTON): Boolean {
  val passage = quotedSelection(state) ?: return false
  // This returns true as soon as a passage exists. The copy's own result is not reflected in the
  // return value.
  CopyWithCitation.copy(passage, state.paper, state.handOff, via, Analytics.Surface.PDF)
  return true
}

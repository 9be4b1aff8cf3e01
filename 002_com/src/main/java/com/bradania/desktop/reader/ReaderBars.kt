package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.cite.CopyWithCitation
import com.bradania.desktop.cite.QuotedPassage
import com.bradania.desktop.companion.CompanionDocuments
import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.PaletteSwatch
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.billing.BillingStore
import com.bradania.desktop.companion.NoteOutline
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.FreeTextRotation
import com.bradania.zotero.sync.SyncWaitingLine
import com.bradania.zotero.zotero.ZoteroRefusal
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import kotlinx.coroutines.delay

private const val NOTE_SENT_MILLIS = 2500L

private const val MARKUP_NOTICE_MILLIS = 6000L

/** Which reader-strings waiting notice a waiting state shows. */
internal fun waitingNoticeKey(waiting: PaperSession.Waiting): String {
    // The watcher flag is true only when pending is above zero, so zero pending counts as no live
    // watcher; inkOwed passes through unchanged.
    val line = SyncWaitingLine.of(waiting.kind, pendingAnnotations = waiting.pending > 0, inkOwed = waiting.inkOwed)
    // This when covers every SyncWaitingLine.Line without an else, so adding a line kind fails to
    // compile until it gets a key here.
    return when (line) {
        SyncWaitingLine.Line.IDLE -> "reader.sync.unreachable.idle"
        SyncWaitingLine.Line.OFFLINE -> "reader.sync.waiting.offline"
        SyncWaitingLine.Line.UNREACHABLE -> "reader.sync.waiting.unreachable"
    }
}

@Composable
private fun WaitingNotice(state: ReaderState, waiting: PaperSession.Waiting) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 12.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text only the width the button leaves, so long notices ellipsize
        // after two lines.
        Text(
            text = Strings.get(waitingNoticeKey(waiting)),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodySmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            modifier = Modifier.weight(1f),
        )
        // Sending asks for pay exactly when entitlements are not unlocked, read at click time.
        if (waiting.hasUnsent) {
            // Unsent changes: offer to send them now.
            TextButton(onClick = { state.session.sync() }) { Text(Strings.get("reader.sync.retry")) }
        } else {
            // Nothing left to send: let the reader dismiss the notice.
            TextButton(onClick = state.session::dismissWaiting) { Text(Strings.get("reader.sync.dismiss")) }
        }
    }
}

// Sync and reanchor status notices shown in the reader bar.
@Composable
fun SyncNotice(state: ReaderState) {
    // A waiting notice replaces the unsent one, and the early return keeps the bar to a single
    // notice.
    val waiting = state.session.waiting
    if (waiting != null) {
        WaitingNotice(state, waiting)
        return
    }
    // With nothing unsent, no row is shown.
    val unsent = state.session.unsent ?: return

    // Pending changes that still need to reach the server.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = 12.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        val count = if (unsent.paused) Strings.get("reader.sync.unsent.paused", unsent.count, 8)
                    else Strings.get("reader.sync.unsent", unsent.count)
        // Explains why the server refused the upload, if it did.
        val end   = when (unsent.refusal) {
            // With no else branch, a new ZoteroRefusal value must be given a message here before
            // this compiles.
            null -> null
            ZoteroRefusal.FORBIDDEN -> Strings.get("reader.sync.rejected.forbidden")
            ZoteroRefusal.QUOTA -> Strings.get("reader.sync.rejected.quota")
            ZoteroRefusal.AUTH -> Strings.get("reader.sync.rejected.auth")
        }
        // listOfNotNull drops a null refusal, so the text is just the count with no trailing
        // space.
        val text  = listOfNotNull(count, end).joinToString(" ")
        Text(
            text     = text,
            color    = MaterialTheme.colorScheme.onErrorContainer,
            style    = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Without the unlock the upload stays quota-limited.
        val onSync = remember(state) {
            { state.session.sync() }
        }
        
        // The unlock check runs inside the remembered lambda, so each click reads the current
        // entitlement, and unlocking later needs no recomposition.
        TextButton(onClick = onSync) { 
            Text(text = Strings.get("external.sync")) 
        }
    }
}

// Reports the last re-anchor walk: how many notes moved and how many stayed
// unresolved.
@Composable
fun ReanchorNotice(state: ReaderState) {
    val session = state.session
    val walk = session.lastReanchor ?: return
    // Remembered per session so the bound close reference keeps its identity across
    // recompositions.
    NoticeRow(
        text    = Strings.get("reader.status.reanchored", walk.moved, walk.unresolved),
        onClose = remember(session) { session::dismissReanchor },
    )
}

/**
 * Hint / tool-options line for the active tool. For the selection tool it
 * stays blank. For the drawing tools it renders an options bar
 * ([InkToolBar] for pen and eraser, [MarkerToolBar] for the marker); every
 * other tool gets a single hint row whose cancel button switches back to
 * the selection tool.
 */
@Composable
fun ToolHint(state: ReaderState) {
    // The when covers every Tool without an else, so a new tool will not compile until it gets a
    // branch.
    val hintText = when (state.tool) {
        ReaderState.Tool.STICKY -> Strings["reader.tool.note.hint"]
        ReaderState.Tool.AREA -> Strings["reader.tool.area.hint"]
        ReaderState.Tool.TEXT -> Strings["reader.tool.text.hint"]
        ReaderState.Tool.IMAGE -> Strings["reader.tool.image.hint"]
        // Drawing tools compose their own options bar and return before the hint row, so they
        // never get a cancel button here.
        ReaderState.Tool.PEN, ReaderState.Tool.ERASER -> {
            InkToolBar(state)
            return
        }
        ReaderState.Tool.MARKER -> {
            MarkerToolBar(state)
            return
        }
        // Null reaches the elvis return below, so the selection tool composes nothing.
        ReaderState.Tool.SELECT -> null
    } ?: return
    // Remembering on state keeps the same onClose instance across recompositions, rebuilding it
    // only when a different ReaderState is passed.
    NoticeRow(
        text = hintText,
        onClose = remember(state) { { state.toggleTool(ReaderState.Tool.SELECT) } },
        closeLabel = Strings["common.cancel"],
    )
}

/**
 * Dismissable notice row. *error* paints it with the error-container colors
 * instead of the secondary-container ones; the ✕ button calls *onClose*.
 * *closeLabel* adds a caption to the button.
 */
@Composable
fun NoticeRow(
    text: String,
    error: Boolean = false,
    onClose: () -> Unit,
    closeLabel: String? = Strings["common.close"],
) {
    val container = if (error) MaterialTheme.colorScheme.errorContainer
    else MaterialTheme.colorScheme.secondaryContainer
    // Content color follows the same flag as the container so text keeps the matching contrast
    // pair.
    val content = if (error) MaterialTheme.colorScheme.onErrorContainer
    else MaterialTheme.colorScheme.onSecondaryContainer
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(container)
            .padding(horizontal = 12.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = content,
            style = MaterialTheme.typography.bodySmall,
            // Take the remaining width so the button keeps its slot at the end.
            modifier = Modifier.weight(1f),
            // Long texts are capped at two lines.
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        TextButton(onClick = onClose) {
            // Pair the ✕ with the caption when one is given.
            if (closeLabel != null) {
                Text("$closeLabel \u2715")
            } else {
                // Only an explicit null reaches here, since closeLabel defaults to the close
                // caption.
                Text("\u2715")
            }
        }
    }
}

/**
 * The row of actions shown above the reader while text or an annotation is
 * selected: colour swatches, selection actions and annotation actions.
 */
@Composable
fun SelectionBar(state: ReaderState) {
    // Both are read once, so the visibility test and every section below decide on the same
    // selection and annotation.
    val selection = state.selection
    val annotation = state.selectedAnnotation
    // Shown only in PDF mode or with the reading split open, and only when
    // something is selected.
    if ((state.mode == ReaderState.Mode.PDF || state.readingSplitShown) &&
        (selection != null || annotation != null)) {
        // The whole bar scrolls horizontally.
        Row(
            Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 8.dp, vertical = 2.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An annotation with a sync conflict offers the conflict choices
            // instead of the colour swatches.
            val conflict = annotation?.conflictKind
            // The separate null check on conflict lets it be passed on as non-null.
            if (annotation != null && conflict != null) {
                ConflictChoices(state, annotation.id, conflict)
            } else if (annotation?.kind == "sticky_note") {
                // A sticky note gets no colour swatches here.
            } else {
                // With an annotation selected, the swatch marked as selected is the one matching
                // that annotation's colour. Otherwise it is the one at the current palette index.
                ReaderState.PALETTE.forEachIndexed { i, (r, g, b) ->
                    val charged = if (annotation != null)
                        // Packs the palette entry as opaque ARGB so it can be compared with the
                        // annotation's stored colour. For example, r=0x12, g=0x34, b=0x56 gives
                        // 0xFF123456. The match is exact, so an annotation whose colour is not a
                        // palette entry, or whose alpha is not 0xFF, marks no swatch.
                        annotation.colorArgb == ((0xFF shl 24) or (r.toInt() shl 16) or (g.toInt() shl 8) or b.toInt())
                    else state.paletteIndex == i
                    PaletteSwatch(i, chosen = charged) {
                        if (annotation != null) state.recolorAnnotation(annotation.id, i)
                        else {
                            // The index is stored before annotateSelection runs, so the chosen
                            // colour is already current when the highlight is made.
                            state.paletteIndex = i
                            // Picking a colour with no annotation selected
                            // highlights the selection in that colour.
                            state.annotateSelection("highlight")
                        }
                    }
                }
            }

            // ── Annotation panel (selection actions) ─────────────────────────
            if (selection != null) {
                TextButton(onClick = { state.annotateSelection("highlight") }) { Text("Highlight") }
                TextButton(onClick = { state.annotateSelection("underline") }) { Text("Underline") }
                TextButton(onClick = { copySelection(state, false) }) { Text("Copy text") }
                TextButton(
                    onClick = { copySelection(state, true) },
                    modifier = Modifier.hintAnchor(HintId.COPY_WITH_PAGE),
                ) { Text("Copy with source") }
                TextButton(onClick = { copySelectionWithCitation(state) }) { Text("Copy as citation") }
                TranslateButton(state)
            }

            // ── Edit panel (existing-annotation actions) ─────────────────────
            // Delete always comes last.
            if (annotation != null) {
                if (MarkupNotes.isMarkup(annotation)) {
                    // The button shows whether the markup already has a note.
                    val hasNote = state.markupNote(annotation.id) != null
                    TextButton(onClick = { state.openMarkupNote(annotation.id) }) {
                        // Color.Unspecified draws the icon in its own colours rather than tinting
                        // it with the button's content colour.
                        Icon(
                            if (hasNote) Icons.AutoMirrored.Filled.Notes else Icons.AutoMirrored.Outlined.NoteAdd,
                            contentDescription = null, modifier = Modifier.size(17.dp),
                            tint = Color.Unspecified,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(if (hasNote) "Show note" else "Add note")
                    }
                }
                // Free-text annotations can be edited and rotated.
                if (annotation.kind == "text") {
                    TextButton(onClick = { state.editFreeText(annotation.id) }) { Text("Edit free text") }
                    FreeTextRotateButtons(state, annotation)
                }
                // A sticky note opens its note; other annotations with text get
                // the copy and translate actions.
                if (annotation.kind == "sticky_note") {
                    TextButton(onClick = { state.showNote(annotation.id) }) { Text("Open note") }
                } else if (annotation.text != null) {
                    // These duplicate the selection actions above. When both a selection and an
                    // annotation are present, both sets are shown.
                    TextButton(onClick = { copySelection(state, true) }) { Text("Copy with source") }
                    TextButton(onClick = { copySelectionWithCitation(state) }) { Text("Copy as citation") }
                    TranslateButton(state)
                }
                TextButton(onClick = { state.deleteAnnotation(annotation.id) }) { Text("Delete") }
            }

            // ── Right side: power actions ─────────────────────────────────────
            TextButton(onClick = { state.findSimilarToSelection() }) { Text("Find similar") }

            // ── Tail: Send to… (switcher + menu), close ──────────────────────
            if (state.canSendToNote) {
                TextButton(onClick = { state.sendToNote() }) { Text("Scratch note") }
                SendTargetMenu(state)
            }
            // The close button is shown in every state of the bar, whatever else is hidden.
            TextButton(onClick = state::clearSelection) { Text("✕") }
        }
    }
}

// Rotate buttons for free-text annotations and the send-target dropdown menu.
// Members used here but declared elsewhere:
//   private fun rotateCcwContent(state: ReaderState)
//   private fun rotateCwContent(state: ReaderState)
//   private fun rotateResetContent(state: ReaderState, turned: Boolean)
//   private fun sendTargetMenuOpen(openState: MutableState<Boolean>): Boolean
//   private fun setSendTargetMenuOpen(openState: MutableState<Boolean>, value: Boolean)
//   private fun sendWhereContent(openState: MutableState<Boolean>)
//   private fun sendTargetMenuItems(note: File, state: ReaderState, openState: MutableState<Boolean>, scope: ColumnScope)
@Composable
private fun FreeTextRotateButtons(state: ReaderState, annotation: StoredHighlight) {
    IconTip(Strings.get("reader.rotate.ccw")) {
        RotateLeftButton(state)
    }
    IconTip(Strings.get("reader.rotate.cw")) {
        RotateRightButton(state)
    }
    // Treat rotations under half a degree as unrotated.
    val turned = Math.abs(FreeTextRotation.normalizeDegrees(annotation.rotation
        ?: 0.0)) >= 0.5
    // The reset tip is always shown; turned tells its content whether rotation is set, so a null
    // rotation or 0.3 degrees counts as unrotated.
    IconTip(Strings.get("reader.rotate.reset")) {
        ResetRotationButton(state, turned)
    }
}

/**
 * Send-target dropdown behind the send button. Hidden when no note is
 * bound or the note is not markdown. Carries its own expanded flag.
 */
@Composable
private fun SendTargetMenu(state: ReaderState) {
    // Returning before remember drops the open flag while no note is bound, so a newly bound
    // note's menu starts closed.
    val note = state.noteBeside ?: return
    if (!NoteDocument.isMarkdown(note)) return
    // Starts closed and survives recomposition.
    val open = remember { mutableStateOf(false) }
    // Box gives the DropdownMenu the button's position as its anchor, so the menu opens at the
    // button.
    Box {
        IconTip(Strings.get("outline.send.where")) {
            SendTargetButton(open)
        }
        DropdownMenu(
            expanded = open.value,
            onDismissRequest = { open.value = false }
        ) {
            // Items get the same open flag as the button and dismiss handler.
            sendTargetMenuContent(note, state, open)
        }
    }
}

/** The result of Send to note: a quiet confirmation, or the reason it could not. */
@Composable
fun NoteSentNotice(state: ReaderState) {
    val sent = state.noteSent ?: return
    val failed = sent != NoteDocument.Appended.DONE
    // Only the confirmation dismisses itself; failures stay until closed.
    if (!failed) {
        // Keyed on the result and the note beside, so a new result or a different note restarts
        // the 2.5-second wait.
        LaunchedEffect(sent, state.noteBeside) {
            delay(NOTE_SENT_MILLIS)
            state.dismissNoteSent()
        }
    }
    // This is an exhaustive expression over the enum, so a new Appended value won't compile until
    // it gets a message.
    val key = when (sent) {
        NoteDocument.Appended.DONE -> "reader.sendToNote.done"
        NoteDocument.Appended.READ_ONLY -> "reader.sendToNote.readOnly"
        NoteDocument.Appended.CONFLICT -> "reader.sendToNote.conflict"
        NoteDocument.Appended.NOT_LOADED -> "reader.sendToNote.failed"
    }
    // With no note beside, the name argument is an empty string.
    val message = Strings.get(key, state.noteBeside?.name.orEmpty())
    NoticeRow(message, failed, state::dismissNoteSent)
}

/**
 * A quiet, auto-dismissing line for markup actions, dismissible with the mouse.
 * When a mark was removed, the notice names what was removed rather than
 * announcing a state that did not change.
 */
@Composable
fun MarkupNoticeRow(state: ReaderState) {
    val notice = state.markupNotice ?: return
    // Each new notice restarts the 6-second timer, and the dismissal names the notice it waited
    // for.
    LaunchedEffect(notice) {
        delay(MARKUP_NOTICE_MILLIS)
        state.dismissMarkupNotice(notice)
    }
    val message = when (val removed = notice.removedKind) {
        null -> Strings.get("reader.markup.already")
        else -> Strings.get(
            "reader.markup.removed",
            Strings.get(if (removed == "underline") "reader.underline" else "reader.highlight"),
        )
    }
    NoticeRow(message, onClose = { state.dismissMarkupNotice(notice) })
}

/** What Copy, Copy with page and Send to note all work from: the live selection, or a click-selected mark. */
fun quotedSelection(state: ReaderState): QuotedPassage? {
    // A live selection wins over a click-selected mark for both text and pages. With neither,
    // nothing is quoted.
    val text = state.selection?.text ?: state.selectedAnnotation?.displayText ?: return null
    // A live selection always yields exactly one page.
    val pages = state.selection?.let { listOf(it.pageIndex) }
        ?: state.annotationPages(state.selectedAnnotation?.id ?: return null)
    return QuotedPassage(text = text, pages = pages, labels = state.pageLabels)
}

/**
 * Copy or Copy with page -- the bracket tag appears only when asked for.
 *
 * The hint is offered on plain Copy and recorded on Copy with page -- see
 * [com.bradania.desktop.ui.help.HintCenter.featureUsed].
 */
fun copySelection(state: ReaderState, withPage: Boolean, via: Analytics.Via = Analytics.Via.BUTTON) {
    val quoted = quotedSelection(state) ?: return
    val out = if (withPage) quoted.withPage else quoted.text
    if (withPage) {
        HintCenter.featureUsed(HintId.COPY_WITH_PAGE)
    } else {
        HintCenter.offer(HintId.COPY_WITH_PAGE)
    }
    // No clipboard owner is passed, so nothing is told when later content replaces this text.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(
        StringSelection(out),
        null,
    )
    // Only Copy with page is counted in analytics.
    if (withPage) {
        Analytics.featureUsed(Analytics.Feature.COPY_WITH_PAGE, via, Analytics.Surface.PDF)
    }
}

/** Translate the selection. */
@Composable
private fun TranslateButton(state: ReaderState) {
    TextButton({ translateSelection(state) }) { Text(Strings.get("reader.translateSelection")) }
}

/** Hands the quoted selection to the translator; does nothing when there is no selection. */
fun translateSelection(state: ReaderState, via: Analytics.Via = Analytics.Via.BUTTON) {
    // No selection means no translator call, so nothing is reported for that gesture.
    val passage = quotedSelection(state) ?: return
    state.translateSelection(passage.text, via, Analytics.Surface.PDF)
}

/** Copy the selection with its formatted citation. Returns true if a passage was copied. */
fun copySelectionWithCitation(state: ReaderState, via: Analytics.Via = Analytics.Via.BUTTON): Boolean {
    // Returns false before touching the clipboard when nothing is selected, so callers can tell
    // that no copy happened.
    val passage = quotedSelection(state) ?: return false
    CopyWithCitation.copy(passage, state.paper, state.handOff, via, Analytics.Surface.PDF)
    return true
}

@Composable
private fun RowScope.NoteButtonLabel(hasNote: Boolean) {
    Text(if (hasNote) Strings.get("reader.note.open") else Strings.get("reader.markupNote.add"))
}

/** The three free-text rotation buttons. */
@Composable
private fun RotateLeftButton(state: ReaderState) {
    // Left passes +90 and right passes -90, so positive angles turn counterclockwise here.
    // Swapping the signs would reverse what the two buttons do.
    IconButton(
        onClick = { state.rotateSelectedFreeText(90.0) },
        modifier = Modifier.size(32.dp),
    ) {
        Icon(Icons.Default.RotateLeft, null, tint = Color.White, modifier = Modifier.size(16.dp))
    }
}

@Composable
private fun RotateRightButton(state: ReaderState) {
    IconButton(
        onClick = { state.rotateSelectedFreeText(-90.0) },
        modifier = Modifier.size(32.dp),
    ) {
        Icon(Icons.Default.RotateRight, null, tint = Color.White, modifier = Modifier.size(16.dp))
    }
}

@Composable
private fun ResetRotationButton(state: ReaderState, turned: Boolean) {
    // Disabled unless the selected text is already turned, since resetting an unrotated box would
    // change nothing.
    IconButton(
        onClick = { state.resetSelectedFreeTextRotation() },
        enabled = turned,
        modifier = Modifier.size(32.dp),
    ) {
        Icon(Icons.Default.AutoAwesome, null, tint = Color.White, modifier = Modifier.size(16.dp))
    }
}

@Composable
private fun SendTargetButton(open: MutableState<Boolean>) {
    // Only sets the caller-owned flag to true. Closing is left to whoever reads the flag.
    IconButton(onClick = { open.value = true }, modifier = Modifier.size(28.dp)) {
        Icon(Icons.Default.Send, null, tint = Color.White, modifier = Modifier.size(14.dp))
    }
}

/** The items of the send-to-note target menu: each outline heading of the note as a destination,
 *  plus an entry for no preference. The current choice is marked with a check. */
@Composable
private fun ColumnScope.sendTargetMenuContent(note: File, state: ReaderState, open: MutableState<Boolean>) {
    // An open NoteDocument wins over the file on disk, so unsaved edits show up as targets. A
    // failed read falls back to an empty string instead of throwing.
    val text = (CompanionDocuments.held(note) as? NoteDocument)?.text
        ?: runCatching { note.readText() }.getOrDefault("")
    // Keyed on the text, so the outline is parsed again only when the note's content changes.
    val outline = remember(text) { NoteOutline.parse(text) }
    val chosen = ResearchThemes.targetSection(note)

    for (section in outline.sections) {
        val target = section.title
        if (section.headingLine == null || target.isEmpty()) continue // skip sections without a heading or title
        // Targets are matched by title alone, so sections sharing a title get the same check mark
        // and pin the same target.
        val onClick = remember<() -> Unit>(note, target, state) {
            {
                // The menu is closed before the pin is stored and the send starts.
                open.value = false
                ResearchThemes.setTargetSection(note, target)
                // Send right away with this destination, so the menu doubles as send plus pin.
                state.sendToNote(section = target)
            }
        }
        DropdownMenuItem(
            text = { Text(Strings.get("outline.send.target", target), maxLines = 1, overflow = TextOverflow.Ellipsis) },
            onClick = onClick,
            leadingIcon = {
                if (target == chosen) {
                    Icon(imageVector = Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            },
        )
    }
    val onNone = remember<() -> Unit>(note, state) {
        {
            open.value = false
            // Null clears the pinned section, and the send that follows carries no heading.
            ResearchThemes.setTargetSection(note, null)
            state.sendToNote(section = null)
        }
    }
    DropdownMenuItem(
        text = { Text(Strings.get("outline.send.none"), maxLines = 1, overflow = TextOverflow.Ellipsis) },
        onClick = onNone,
        // Checked when no target section is pinned.
        leadingIcon = {
            if (chosen == null) {
                Icon(
                    imageVector = Icons.Outlined.Check,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            }
        },
    )
}

package com.bradania.desktop.companion

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.Chord
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.keys.KeyBindings
import com.bradania.desktop.workspace.LocalPaneHost
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Shows one note: its status row, and either its raw text or, for a Markdown
 * note in outline view, its outline.
 */
@Composable
fun NotePane(model: NoteDocument) {
    val statusText = when (model.status) {
        NoteDocument.Status.LOADING -> ""
        NoteDocument.Status.SAVED -> Strings.get(if (model.editable) "companion.saved" else "companion.readOnly")
        NoteDocument.Status.UNSAVED -> Strings.get("companion.saving")
        NoteDocument.Status.SAVE_FAILED -> Strings.get("companion.saveFailed")
        NoteDocument.Status.CONFLICT -> Strings.get("companion.conflict")
        NoteDocument.Status.LOAD_FAILED -> Strings.get("companion.cantShow")
    }
    val problem = model.status == NoteDocument.Status.SAVE_FAILED ||
        model.status == NoteDocument.Status.CONFLICT ||
        model.status == NoteDocument.Status.LOAD_FAILED
    // The pane host, if any; the outline opens sources through it.
    val host = LocalPaneHost.current
    CompanionStatusRow(noteIcon, statusText, problem, model.file, "companion.openInApp") {
        // The view toggle lives in the status header.
        if (model.isMarkdown && model.loads > 0) ViewToggle(model)
    }
    if (model.status == NoteDocument.Status.CONFLICT) ConflictBar(model)
    // Until the first load succeeds there is no text to show, so only the status row and any
    // problem are drawn.
    if (model.loads == 0) {
        if (model.status == NoteDocument.Status.LOAD_FAILED) {
            CompanionProblem(Strings.get("companion.cantShow"), model.file, "companion.openInApp")
        }
        return
    }

    // Tell the host when the view changes.
    LaunchedEffect(model, host) {
        // drop(1) skips the current view, so only real switches reach the host.
        snapshotFlow { model.view }.drop(1).collect { host?.viewChanged(model.file) }
    }

    // Toggles between text and outline on the NOTE_OUTLINE chord.
    val toggleView: (KeyEvent) -> Boolean = { event ->
        if (event.type != KeyEventType.KeyDown) {
            false
        } else {
            val chord = Chord.of(event)
            when {
                // The chord is handled only for Markdown notes. Otherwise it returns false and the
                // key event passes on.
                KeyBindings.matches(KeyAction.NOTE_OUTLINE, chord) && model.isMarkdown -> {
                    model.view =
                        if (model.view == NoteDocument.View.OUTLINE) NoteDocument.View.TEXT else NoteDocument.View.OUTLINE
                    // Called only when the chord actually toggled the view.
                    KeyBindings.noteUsed(KeyAction.NOTE_OUTLINE, chord)
                    true
                }

                else -> false
            }
        }
    }
    // Only a Markdown note has an outline.
    if (model.isMarkdown && model.view == NoteDocument.View.OUTLINE) {
        NoteOutlinePane(
            model,
            { source, quote -> host?.openSource(source, quote) },
            problem = host?.sourceProblem,
            dismissProblem = { host?.dismissSourceProblem() },
            modifier = Modifier.fillMaxSize().onPreviewKeyEvent(toggleView),
        )
        return
    }

    // The scroll position is kept in the document, so a reopened note comes
    // back to it.
    val scroll = remember(model) { ScrollState(model.scrollAnchor) }
    LaunchedEffect(model, scroll, host) {
        // Every scroll change is written back to the document and reported with the position it
        // reveals.
        snapshotFlow { scroll.value }.collect { position ->
            model.scrollAnchor = position
            host?.revealed(model.file, model.revealedAt(position))
        }
    }
    // The text and the caret live in one value. On a reload the caret is
    // carried over from the previous value; on an append it follows the end.
    val seenAppends = remember(model) { intArrayOf(model.appends) }
    val selectionAfterReload = remember(model) { arrayOfNulls<TextFieldValue>(1) }
    val value = remember(model, model.loads, model.appends) {
        // Comparing with the last seen count tells an append apart from a reload, since both
        // recompute this value.
        val appended = model.appends != seenAppends[0]
        seenAppends[0] = model.appends
        // Follow the note down ONLY when it was already on the end. Writing a
        // line mid-file must not throw the cursor to the bottom.
        fun caret(): Int = when {
            // The caret jumps to the end only for an append that landed on the end. Every other
            // change keeps the caret where it was through caretAfterReload, or puts it at 0 on the
            // first load.
            appended && model.lastAppendAtEnd -> model.text.length
            else -> selectionAfterReload[0]?.let { old ->
                caretAfterReload(old.text, old.selection.end, model.text)
            } ?: 0
        }
        mutableStateOf(TextFieldValue(model.text, TextRange(caret())))
    }
    // Recorded on every composition, so the next reload starts from the caret the user last had,
    // not the one set when loading.
    selectionAfterReload[0] = value.value
    // Take focus back when the host asks for it after the pane first appeared.
    val focus = remember(model) { FocusRequester() }
    val returned = host?.focusRequests ?: 0L
    // Captured once per document, so a request count that was already pending when the pane opened
    // does not steal focus.
    val first = remember(model) { returned }
    LaunchedEffect(model, returned) {
        // Focus is requested only when the count has moved since then. requestFocus can throw if
        // the field is not attached yet, so the failure is swallowed.
        if (returned != first && returned != 0L) runCatching { focus.requestFocus() }
    }
    // The outline asks for a line; turn it into an offset in the current text.
    LaunchedEffect(model, model.caretLine) {
        val line = model.caretLine ?: return@LaunchedEffect
        // Cleared before it is used, so the same line can be asked for again later.
        model.caretLine = null
        var offset = 0
        // Each earlier line adds its length plus one for its newline. With line 2 and text
        // "ab\ncd\nef", the offset is 3 + 3 = 6, the start of "ef".
        for (consumed in model.text.split('\n').take(line)) offset += consumed.length + 1
        // A line past the end puts the caret at the end of the text.
        offset = offset.coerceAtMost(model.text.length)
        value.value = value.value.copy(selection = TextRange(offset))
        // Wait two frames, then put keyboard focus on the text.
        repeat(2) { withFrameNanos { /* let the move happen */ } }
        runCatching { focus.requestFocus() }
    }
    // Scroll to the end when an append landed there.
    LaunchedEffect(model, scroll) {
        // drop(1) skips the count that was there when the pane opened. Otherwise opening a note
        // would scroll it to the end.
        snapshotFlow { model.appends }.drop(1).collect {
            // An append in the middle of the file never moves the scroll position.
            if (model.lastAppendAtEnd) {
                // Wait two frames so the longer text is laid out before the end is read.
                repeat(2) { withFrameNanos { /* let the layout happen */ } }
                scroll.animateScrollTo(scroll.maxValue)
            }
        }
    }
    // Colours from the active theme. A `.txt` note is shown in monospace,
    // everything else in the default font.
    val text = MaterialTheme.typography.bodyLarge.copy(
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 15.sp,
        fontFamily = if (model.file.extension.equals("txt", ignoreCase = true)) {
            FontFamily.Monospace
        } else {
            FontFamily.Default
        },
        letterSpacing = 0.1.sp,
        // Direction from the content, left to right when it gives none.
        textDirection = TextDirection.ContentOrLtr,
        lineHeight = 25.sp,
    )
    // Lay the text out left to right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // The note scrolls vertically in a column at most 760dp wide.
        BoxWithConstraints(Modifier.fillMaxSize().onPreviewKeyEvent(toggleView)) {
        // Captured outside the scrolling Box, whose height constraint is unbounded.
        val minimumHeight = maxHeight
        Box(
            Modifier.fillMaxSize().verticalScroll(scroll),
            contentAlignment = Alignment.TopCenter,
        ) {
            BasicTextField(
                value = value.value,
                onValueChange = {
                    value.value = it
                    model.edit(it.text)
                },
                // widthIn, not width: a shorter pane must not widen the note.
                // The field is at least as tall as the viewport, so a click on
                // the blank space under a short note lands on the text.
                modifier = Modifier
                    .widthIn(max = 760.dp)
                    .fillMaxWidth()
                    .heightIn(min = minimumHeight)
                    .padding(horizontal = 28.dp, vertical = 24.dp)
                    .focusRequester(focus),
                readOnly = !model.editable,
                textStyle = text,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            )
        }
        }
    }
}

/**
 * Switches a Markdown note between its raw text and its outline.
 */
@Composable
private fun ViewToggle(model: NoteDocument) {
    val texts = listOf(
        NoteDocument.View.TEXT to "outline.mode.text",
        NoteDocument.View.OUTLINE to "outline.mode.outline",
    )
    SingleChoiceSegmentedButtonRow(Modifier.height(32.dp)) {
        texts.forEachIndexed { index, (view, text) ->
            SegmentedButton(
                selected = model.view == view,
                onClick = { model.view = view },
                shape = SegmentedButtonDefaults.itemShape(index, texts.size),
                icon = {},
                label = { Text(Strings.get(text), maxLines = 1, style = MaterialTheme.typography.labelMedium) },
            )
        }
    }
}

@Composable
private fun ConflictBar(model: NoteDocument) {
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Launched in the shared documents scope, so the action continues if this pane leaves
        // composition.
        TextButton({ CompanionDocuments.scope.launch { conflictAction1(model) } }) {
            Text(conflictAction1Label(), style = MaterialTheme.typography.labelSmall)
        }
        TextButton({ CompanionDocuments.scope.launch { conflictAction2(model) } }) {
            Text(conflictAction2Label(), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** The conflict bar's first action: keep this draft, writing it over the file on disk. */
private suspend fun conflictAction1(model: NoteDocument) = model.keepMine()

private fun conflictAction1Label(): String = Strings.get("companion.conflict.keepMine")

/** The conflict bar's second action: drop this draft and take the file on disk. */
private suspend fun conflictAction2(model: NoteDocument) = model.reloadFromDisk()

private fun conflictAction2Label(): String = Strings.get("companion.conflict.reload")

/**
 * Where the cursor lands in a note reloaded with new text.
 *
 * If the text after the caret is still the end of the new text, the caret
 * stays in front of it; otherwise, if the text before the caret is still the
 * start, the caret keeps its offset; otherwise the offset is clamped to the
 * new length.
 */
fun caretAfterReload(old: String, caret: Int, new: String): Int {
    // A caret beyond the old text is clamped first, so substring never throws.
    val position = caret.coerceIn(0, old.length)
    val after = old.substring(position)
    // Matching the tail first keeps the caret in front of unchanged trailing text when lines were
    // added or removed above it. With old "ab|cd" and new "xxabcd", after is "cd" and the caret
    // moves to 4.
    if (new.endsWith(after)) return new.length - after.length
    val before = old.substring(0, position)
    // Text added only after the caret leaves its offset unchanged.
    if (new.startsWith(before)) return position
    // With neither end matching, the old offset is kept but clamped, so it never exceeds the new
    // text.
    return position.coerceAtMost(new.length)
}

package com.bradania.desktop.reading

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.bradania.desktop.keys.Chord
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.keys.KeyBindings
import com.bradania.desktop.reader.ReaderState
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reading.ReadAloudSentence
import com.bradania.zotero.reading.ReadingItem
import kotlinx.coroutines.CoroutineScope

private fun readyColumnSetResumed(resumed: MutableState<Boolean>, value: Boolean) {
    resumed.value = value
}

// Reading-view keys, handled before the focused children see the chord.
// Returns whether the chord was consumed.
private fun readyColumnBeforeChildren(
    model: ReadingSurfaceModel,
    onOpenFind: () -> Unit,
    readAloud: ReadingReadAloud,
    onStartReadAloud: () -> Unit,
    onCloseFind: () -> Unit,
    items: List<ReadingItem>,
    listState: LazyListState,
    findFocused: MutableState<Boolean>,
    keyScope: CoroutineScope,
    chord: Chord?,
): Boolean {
    val noteOpen = model.noteDraft != null
    var consumed = false
    var usedAction: KeyAction? = null
    // Records the matched action so it can be noted as used only if the chord is actually consumed
    // below.
    fun asks(action: KeyAction): Boolean =
        if (KeyBindings.matches(action, chord)) {
            usedAction = action
            true
        } else {
            false
        }
    when {
        // A missing chord or an open note draft consumes nothing, leaving every key to the focused
        // children.
        chord == null -> Unit
        noteOpen -> Unit
        asks(KeyAction.READING_FIND) -> {
            onOpenFind()
            consumed = true
        }
        asks(KeyAction.READING_TEXT_LARGER) -> {
            model.larger()
            consumed = true
        }
        asks(KeyAction.READING_TEXT_SMALLER) -> {
            model.smaller()
            consumed = true
        }
        asks(KeyAction.READING_TEXT_RESET) -> {
            model.resetScale()
            consumed = true
        }
        // When search is closed the chord stays unconsumed, so children can still handle it.
        asks(KeyAction.READING_NEXT_MATCH) ->
            if (model.searchOpen) {
                model.stepSearch(1)
                consumed = true
            }
        asks(KeyAction.READING_PREVIOUS_MATCH) ->
            if (model.searchOpen) {
                model.stepSearch(-1)
                consumed = true
            }
        asks(KeyAction.READING_READ_ALOUD) ->
            if (readAloud.available) {
                onStartReadAloud()
                consumed = true
            }
        // Escape peels one layer: preview, armed ink tool, find bar, selection, then read-aloud.
        asks(KeyAction.READING_ESCAPE) ->
            when {
                model.preview != null ->
                    {
                        model.preview = null
                        consumed = true
                    }
                // An armed ink tool is kept while the find field has focus, so Escape there
                // reaches the find bar instead.
                model.inkEditor.tool != null && !findFocused.value ->
                    {
                        model.inkEditor.disarm()
                        consumed = true
                    }
                // With a selection present and the find field unfocused, Escape skips the find bar
                // and clears the selection first.
                model.searchOpen && (findFocused.value || model.selection == null) ->
                    {
                        onCloseFind()
                        consumed = true
                    }
                model.selection != null || model.selectedAnnotationId != null ->
                    {
                        model.clearSelection()
                        consumed = true
                    }
                readAloud.isActive -> {
                    readAloud.stop()
                    consumed = true
                }
                else -> Unit
            }
        // While the find field has focus, the remaining keys go to it.
        findFocused.value -> Unit
        // These branches consume the chord only when the model call reports it acted, so an empty
        // copy or send passes the key on.
        asks(KeyAction.READING_COPY) -> consumed = model.copy(withSource = false)
        asks(KeyAction.READING_COPY_WITH_PAGE) -> consumed = model.copy(withSource = true, via = Analytics.Via.KEY)
        asks(KeyAction.READING_COPY_WITH_CITATION) -> consumed = model.copyWithCitation(via = Analytics.Via.KEY)
        asks(KeyAction.READING_SEND_TO_NOTE) -> consumed = model.sendToNote(surface = Analytics.ThemeSurface.KEY)
        // The binding is tested first so usedAction is recorded, but without a text selection or
        // selected annotation the branch is skipped and later actions are still tried.
        asks(KeyAction.READING_SIMILAR_PASSAGES) &&
            (model.hasTextSelection || model.selectedAnnotation != null) ->
            consumed = model.findSimilar(surface = Analytics.RelatedSource.KEY)
        asks(KeyAction.READING_BOOKMARK) -> {
            (items.getOrNull(listState.firstVisibleItemIndex))?.let(model::toggleBookmark)
            consumed = true
        }
        // Page steps move by nine tenths of the viewport so a little context stays visible; line
        // steps move by about an eighth.
        asks(KeyAction.READING_PAGE_DOWN) -> consumed = readyColumnScrollColumn(listState, keyScope, .9f)
        asks(KeyAction.READING_PAGE_UP) -> consumed = readyColumnScrollColumn(listState, keyScope, -.9f)
        asks(KeyAction.READING_LINE_DOWN) -> consumed = readyColumnScrollColumn(listState, keyScope, .12f)
        asks(KeyAction.READING_LINE_UP) -> consumed = readyColumnScrollColumn(listState, keyScope, -.12f)
        asks(KeyAction.READING_TOP) -> {
            listState.requestScrollToItem(0)
            consumed = true
        }
        asks(KeyAction.READING_BOTTOM) -> {
            // An empty list still asks for item 0 rather than a negative index.
            listState.requestScrollToItem((items.size - 1).coerceAtLeast(0))
            consumed = true
        }
        asks(KeyAction.READING_HIGHLIGHT) && model.hasTextSelection -> {
            model.annotateSelection("highlight")
            consumed = true
        }
        asks(KeyAction.READING_UNDERLINE) && model.hasTextSelection -> {
            model.annotateSelection("underline")
            consumed = true
        }
        // Without a selected annotation the delete key is left unconsumed.
        asks(KeyAction.READING_DELETE) -> {
            model.selectedAnnotationId?.let { id ->
                model.deleteAnnotation(id)
                consumed = true
            }
        }
    }
    // Records which binding handled the chord.
    if (consumed) usedAction?.let { KeyBindings.noteUsed(it, chord) }
    return consumed
}

// Ink tool keys, handled after the children passed on the chord.
private fun readyColumnAfterChildren(model: ReadingSurfaceModel, chord: Chord?): Boolean {
    // Pen is checked before eraser, so a chord bound to both toggles only the pen.
    if (KeyBindings.matches(KeyAction.READING_PEN, chord)) {
        model.inkEditor.toggle(ReadingInkEditor.Tool.PEN)
        KeyBindings.noteUsed(KeyAction.READING_PEN, chord)
        return true
    }
    if (KeyBindings.matches(KeyAction.READING_ERASER, chord)) {
        model.inkEditor.toggle(ReadingInkEditor.Tool.ERASER)
        KeyBindings.noteUsed(KeyAction.READING_ERASER, chord)
        return true
    }
    return false
}

private fun followReadAloudSeenReveals(seenReveals: MutableIntState): Int = seenReveals.intValue

private fun followReadAloudSetSeenReveals(seenReveals: MutableIntState, value: Int) {
    seenReveals.intValue = value
}

private fun followReadAloudPrevious(previous: MutableState<ReadAloudSentence?>): ReadAloudSentence? =
    previous.value

private fun followReadAloudSetPrevious(previous: MutableState<ReadAloudSentence?>, value: ReadAloudSentence?) {
    previous.value = value
}

// Re-runs ReadingSurface with the same arguments when its scope recomposes.
@Composable
private fun readingSurfaceLambda1(
    state: ReaderState,
    onRevealSource: (Any?) -> Unit,
    modifier: Modifier,
    focusRequester: FocusRequester,
) {
    ReadingSurface(state, onRevealSource, modifier, focusRequester)
}

package com.bradania.desktop.reading

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.bradania.desktop.keys.Chord
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.keys.KeyBindings
import com.bradania.mendeley.observability.Analytics
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

// Handles the reading keys that must be seen before the column's children get the event.
// The action that matched is remembered in `asked` so its use can be noted once it was handled.
private fun readyColumnBeforeChildren(
    model: ReadingSurfaceModel,
    openFind: () -> Unit,
    readAloud: ReadingReadAloud,
    startReadAloud: () -> Unit,
    closeFind: () -> Unit,
    items: List<ReadingItem>,
    listState: LazyListState,
    findFocused: MutableState<Boolean>,
    keyScope: CoroutineScope,
    chord: Chord?,
): Boolean {
    val asked = Ref.ObjectRef<KeyAction>()
    val handled = when {
        chord == null -> false
        // While a note draft exists, every chord goes unhandled here, so the draft's own key
        // handling gets it first.
        model.noteDraft != null -> false
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_FIND) -> {
            openFind()
            true
        }
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_TEXT_LARGER) -> {
            model.larger()
            true
        }
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_TEXT_SMALLER) -> {
            model.smaller()
            true
        }
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_TEXT_RESET) -> {
            model.resetScale()
            true
        }
        // With search closed this yields false, so the chord moves on to later handlers instead of
        // being swallowed.
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_NEXT_MATCH) ->
            if (model.searchOpen) {
                model.stepSearch(1)
                true
            } else {
                false
            }
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_PREVIOUS_MATCH) ->
            if (model.searchOpen) {
                model.stepSearch(-1)
                true
            } else {
                false
            }
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_READ_ALOUD) ->
            if (readAloud.available) {
                startReadAloud()
                true
            } else {
                false
            }
        // Escape undoes one layer per press, in this order: the preview, then an armed ink tool,
        // then find, then read aloud, then the selection.
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_ESCAPE) -> when {
            model.preview != null -> {
                model.preview = null
                true
            }
            // While the find field has focus, Escape skips the ink tool and goes on to close find.
            model.inkEditor.tool != null && !findFocused.value -> {
                model.inkEditor.disarm()
                true
            }
            // With find open, Escape clears a selection first, unless the find field has focus.
            model.searchOpen && (findFocused.value || model.selection == null) -> {
                closeFind()
                true
            }
            // Read aloud is stopped only when nothing is selected. Otherwise the else branch
            // clears the selection.
            model.selection == null && model.selectedAnnotationId == null ->
                if (readAloud.isActive) {
                    readAloud.stop()
                    true
                } else {
                    false
                }
            else -> {
                model.clearSelection()
                true
            }
        }
        // While the find field has focus, the remaining keys are left to it.
        findFocused.value -> false
        // These branches pass on the model's own result, so a copy that does nothing leaves the
        // chord unhandled.
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_COPY) -> model.copy(false)
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_COPY_WITH_PAGE) ->
            model.copy(true, Analytics.Via.KEY)
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_COPY_WITH_CITATION) ->
            model.copyWithCitation(Analytics.Via.KEY)
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_SEND_TO_NOTE) ->
            model.sendToNote(Analytics.ThemeSurface.KEY)
        // Without a text selection or selected annotation the condition is false, and later
        // branches still get to test the same chord.
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_SIMILAR_PASSAGES) &&
            (model.hasTextSelection || model.selectedAnnotation != null) ->
            model.findSimilar(Analytics.RelatedSource.KEY)
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_BOOKMARK) -> {
            // This counts as handled even when no item sits at the first visible index, as can
            // happen with an empty list.
            items.getOrNull(listState.firstVisibleItemIndex)?.let { model.toggleBookmark(it) }
            true
        }
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_PAGE_DOWN) ->
            readyColumnScrollColumn(listState, keyScope, 0.9f)
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_PAGE_UP) ->
            readyColumnScrollColumn(listState, keyScope, -0.9f)
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_LINE_DOWN) ->
            readyColumnScrollColumn(listState, keyScope, 0.12f)
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_LINE_UP) ->
            readyColumnScrollColumn(listState, keyScope, -0.12f)
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_TOP) -> {
            listState.requestScrollToItem(0)
            true
        }
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_BOTTOM) -> {
            // On an empty list this gives 0, not -1.
            listState.requestScrollToItem((items.size - 1).coerceAtLeast(0))
            true
        }
        // With no text selection, later branches still get to test this chord.
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_HIGHLIGHT) && model.hasTextSelection -> {
            model.annotateSelection("highlight")
            true
        }
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_UNDERLINE) && model.hasTextSelection -> {
            model.annotateSelection("underline")
            true
        }
        // Delete applies only to a selected annotation. Otherwise the chord stays unhandled.
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_DELETE) -> {
            val selectedAnnotationId = model.selectedAnnotationId
            if (selectedAnnotationId != null) {
                model.deleteAnnotation(selectedAnnotationId)
                true
            } else {
                false
            }
        }
        else -> false
    }
    // Use is noted only for chords that were acted on. A match that returned false is not
    // recorded.
    if (handled) {
        asked.element?.let { KeyBindings.noteUsed(it, chord) }
    }
    return handled
}

// Handles the ink tool keys once the column's children had their chance at the event.
private fun readyColumnAfterChildren(model: ReadingSurfaceModel, chord: Chord): Boolean =
    if (KeyBindings.matches(KeyAction.READING_PEN, chord)) {
        // Pressing the same key again toggles the tool off.
        model.inkEditor.toggle(ReadingInkEditor.Tool.PEN)
        KeyBindings.noteUsed(KeyAction.READING_PEN, chord)
        true
    } else if (KeyBindings.matches(KeyAction.READING_ERASER, chord)) {
        model.inkEditor.toggle(ReadingInkEditor.Tool.ERASER)
        KeyBindings.noteUsed(KeyAction.READING_ERASER, chord)
        true
    } else {
        false
    }

package com.bradania.desktop.reading

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.bradania.desktop.keys.Chord
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.keys.KeyBindings
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.reader.ReaderTranslationExport
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.reading.ReadAloudSentence
import com.bradania.mendeley.reading.ReadingItem
import kotlinx.coroutines.launch

@Composable
fun ReadingSurface(
    state: ReaderState,
    onRevealSource: (ReadingItem) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester = remember { FocusRequester() },
) {
    // A new state gives a new model, which restarts the effect below and republishes the live
    // translation.
    val model = remember(state) { ReadingSurfaceModel(state) }

    // Expose the live translation to the reader while this surface is shown.
    DisposableEffect(model) {
        val live = ReaderTranslationExport.Live(model.translation, model.translationSession)
        state.readingTranslationLive = live
        onDispose {
            // Clear the export only if it is still the one set here, so a newer surface that
            // already replaced it is not wiped by this older one's dispose.
            if (state.readingTranslationLive === live) state.readingTranslationLive = null
        }
    }
}

@Composable
private fun ReadyColumn(
    model: ReadingSurfaceModel,
    selection: Selection,
    findDeep: MutableState<Boolean>,
    searching: Boolean,
    searchSaying: String,
    copyHint: String?,
    typeset: Typeset?,
    items: List<ReadingItem>,
    listState: LazyListState,
    readingDocument: ReadingDocument?,
    ocrAllowance: Int,
    readAloud: ReadingReadAloud,
    sentences: List<ReadAloudSentence>,
    readAloudSentenceOf: IntArray?,
    annotations: List<ReadingAnnotationStore.Annotation>,
    annotationsRevision: Int,
    noteEditPassage: String?,
    noteEditExisting: String,
    pendingDeleteId: String?,
    readingMark: String?,
    chord: Chord?,
    readerState: ReaderState,
    findRequest: Int,
    onFeedback: (String) -> Unit,
) {
    val keyScope = rememberCoroutineScope()
    var findFocused by remember { mutableStateOf(false) }
    var resumed by remember { mutableStateOf(false) }

    // Scrolls the column by the given share of the viewport height.
    fun scrollColumn(share: Float): Boolean {
        // For example, an 800 px viewport with share 0.9 scrolls 720 px; a negative share scrolls
        // up.
        val step = listState.layoutInfo.viewportSize.height * share
        keyScope.launch { listState.animateScrollBy(step) }
        // Consumes the key at once, while the animated scroll runs on in keyScope.
        return true
    }

    fun beforeChildren(chord: Chord?): Boolean {
        if (chord == null) return false
        // Set as a side effect by asks, so the branch that wins leaves its action here for
        // noteUsed.
        var asked: KeyAction? = null

        fun asks(action: KeyAction): Boolean {
            if (!KeyBindings.matches(action, chord)) return false
            asked = action
            return true
        }

        val handled = when {
            // While a note draft is open, no key is claimed here, and this check comes before any
            // match so no binding is recorded as used.
            model.noteDraft != null -> false
            asks(KeyAction.READING_FIND) -> { openFind(); true }
            asks(KeyAction.READING_TEXT_LARGER) -> { model.larger(); true }
            asks(KeyAction.READING_TEXT_SMALLER) -> { model.smaller(); true }
            asks(KeyAction.READING_TEXT_RESET) -> { model.resetScale(); true }
            asks(KeyAction.READING_NEXT_MATCH) -> {
                if (!model.searchOpen) false else { model.stepSearch(1); true }
            }
            asks(KeyAction.READING_PREVIOUS_MATCH) -> {
                if (!model.searchOpen) false else { model.stepSearch(-1); true }
            }
            asks(KeyAction.READING_READ_ALOUD) -> {
                if (!readAloud.available) false else { startReadAloud(); true }
            }
            // Escape undoes one thing per press, in this order: preview, armed ink tool, find bar,
            // then selection. Read aloud stops only when nothing is selected.
            asks(KeyAction.READING_ESCAPE) -> when {
                model.preview != null -> { model.preview = null; true }
                // With find focused, escape skips the ink tool and goes to closing find.
                model.inkEditor.tool != null && !findFocused -> { model.inkEditor.disarm(); true }
                model.searchOpen && (findFocused || model.selection == null) -> { closeFind(); true }
                model.selection == null && model.selectedAnnotationId == null -> {
                    if (!readAloud.isActive) false else { readAloud.stop(); true }
                }
                else -> { model.clearSelection(); true }
            }
            // Once the find field has focus, the bindings below are not taken, so copy, delete and
            // scroll keys reach the text field. Find, scaling, match stepping, read aloud and
            // escape above still apply.
            findFocused -> false
            asks(KeyAction.READING_COPY) -> model.copy(false)
            asks(KeyAction.READING_COPY_WITH_PAGE) -> model.copy(true, Analytics.Via.KEY)
            asks(KeyAction.READING_COPY_WITH_CITATION) -> model.copyWithCitation(Analytics.Via.KEY)
            asks(KeyAction.READING_SEND_TO_NOTE) -> model.sendToNote(Analytics.ThemeSurface.KEY)
            // Without a text selection or a selected annotation this falls through, so the chord
            // can still match a later action.
            asks(KeyAction.READING_SIMILAR_PASSAGES) &&
                (model.hasTextSelection || model.selectedAnnotation != null) ->
                model.findSimilar(Analytics.RelatedSource.KEY)
            asks(KeyAction.READING_BOOKMARK) -> {
                // Bookmarks the topmost visible item. On an empty list nothing happens, but the
                // key is still consumed.
                items.getOrNull(listState.firstVisibleItemIndex)?.let { model.toggleBookmark(it) }
                true
            }
            asks(KeyAction.READING_PAGE_DOWN) -> scrollColumn(0.9f)
            asks(KeyAction.READING_PAGE_UP) -> scrollColumn(-0.9f)
            asks(KeyAction.READING_LINE_DOWN) -> scrollColumn(0.12f)
            asks(KeyAction.READING_LINE_UP) -> scrollColumn(-0.12f)
            asks(KeyAction.READING_TOP) -> { listState.requestScrollToItem(0); true }
            asks(KeyAction.READING_BOTTOM) -> {
                // On an empty list this scrolls to index 0 instead of -1.
                listState.requestScrollToItem((items.size - 1).coerceAtLeast(0)); true
            }
            asks(KeyAction.READING_HIGHLIGHT) && model.hasTextSelection -> {
                model.annotateSelection("highlight"); true
            }
            asks(KeyAction.READING_UNDERLINE) && model.hasTextSelection -> {
                model.annotateSelection("underline"); true
            }
            asks(KeyAction.READING_DELETE) -> model.selectedAnnotationId?.let {
                model.deleteAnnotation(it)
                true
            } ?: false
            else -> false
        }
        // Usage is recorded only for a key that was actually consumed; matched keys whose guard
        // failed fall through unrecorded.
        if (handled) asked?.let { KeyBindings.noteUsed(it, chord) }
        return handled
    }

    // Pen and eraser toggles are kept out of beforeChildren, so they are tried only through this
    // separate handler.
    fun afterChildren(chord: Chord): Boolean = when {
        KeyBindings.matches(KeyAction.READING_PEN, chord) -> {
            model.inkEditor.toggle(ReadingInkEditor.Tool.PEN)
            KeyBindings.noteUsed(KeyAction.READING_PEN, chord)
            true
        }
        KeyBindings.matches(KeyAction.READING_ERASER, chord) -> {
            model.inkEditor.toggle(ReadingInkEditor.Tool.ERASER)
            KeyBindings.noteUsed(KeyAction.READING_ERASER, chord)
            true
        }
        else -> false
    }
}

@Composable
private fun FollowReadAloud(
    readAloud: ReadingReadAloud,
    listState: LazyListState,
) {
    var seenReveals by remember { mutableIntStateOf(0) }
    var previous by remember { mutableStateOf<ReadAloudSentence?>(null) }
}

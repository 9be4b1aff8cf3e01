/*
 * Turns reader key presses into ReaderState actions. A key event becomes a Chord, and readerChord
 * then tests actions in a fixed order, each through asks, which checks the binding and remembers
 * the last action that matched. An action whose binding matches and whose condition holds acts and
 * decides whether the chord counts as handled. readerChordDone then records the chord as used for
 * that action. Page and line movement goes through a PageFlow when there is one, and otherwise
 * through animated scrolling of the list state.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.key.KeyEvent
import com.bradania.desktop.keys.Chord
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.keys.KeyBindings
import com.bradania.zotero.observability.Analytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reader key handling. The bar passes its focus state and a go-to-page callback
// (which lives on the bar); every reader key drives ReaderState directly, the way
// the mouse does. A handled chord is recorded as used for the action that matched it.
fun handleReaderKey(
    state: ReaderState,
    event: KeyEvent,
    textFocused: Boolean,
    scope: CoroutineScope,
    onGoTo: () -> Unit,
): Boolean {
    // Events that form no chord are left to other handlers.
    val chord = Chord.of(event) ?: return false
    return handleReaderChord(state, chord, textFocused, scope, onGoTo)
}

fun handleReaderChord(
    state: ReaderState,
    chord: Chord,
    textFocused: Boolean,
    scope: CoroutineScope,
    onGoTo: () -> Unit,
): Boolean {
    // Holds the last action whose binding matched. A later match overwrites an earlier one whose
    // condition failed, so the action noted is the one that handled the chord.
    var asked: KeyAction? = null

    // An ask is itself the matches call — it reports immediately and remembers which action answered.
    fun asks(action: KeyAction): Boolean =
        KeyBindings.matches(action, chord).also { matched -> if (matched) asked = action }

    // True when a document is open and shown as PDF, either in PDF mode or on the PDF side of the
    // reading split.
    val pdf = state.document != null && (state.mode == ReaderState.Mode.PDF ||
        (state.readingSplitShown && state.splitSide == ReaderState.SplitSide.PDF))
    // asked is passed as a lambda, so readerChordDone reads it after the handler has run and
    // updated it.
    return readerChordDone(chord, { asked }) {
        // ::asks is this call's local function, so every test in readerChord writes to this call's
        // own asked.
        readerChord(state, chord, textFocused, scope, onGoTo, pdf, ::asks)
    }
}

// Once the handler reports the chord handled, charge it to whichever action answered.
private inline fun readerChordDone(chord: Chord, asked: () -> KeyAction?, handle: () -> Boolean): Boolean {
    val used = handle()
    // An unhandled chord is never recorded, even if an action matched it.
    if (used) asked()?.let { KeyBindings.noteUsed(it, chord) }
    return used
}

/**
 * Returns true only when an action acted; false leaves the chord to other handlers.
 */
private fun readerChord(
    state: ReaderState,
    chord: Chord,
    textFocused: Boolean,
    scope: CoroutineScope,
    onGoTo: () -> Unit,
    pdf: Boolean,
    asks: (KeyAction) -> Boolean,
): Boolean {
    // The toggle's own result decides whether the chord counts as handled.
    if (asks(KeyAction.READING_SPLIT)) return state.toggleReadingSplit()
    // Each test below acts only when its condition also holds; a matching action whose condition
    // fails falls through, so the same chord can still trigger a later action.
    if (asks(KeyAction.FIND) && pdf) { state.find.open(); return true }
    if (asks(KeyAction.GO_TO_PAGE) && state.document != null) { onGoTo(); return true }
    if (asks(KeyAction.BOOKMARK) && state.document != null) { state.toggleBookmark(); return true }
    // Undo and redo need no document or PDF view and count as handled whenever they match.
    if (asks(KeyAction.REDO)) { state.redo(); return true }
    if (asks(KeyAction.UNDO)) { state.undo(); return true }
    // Copy needs a text selection or a selected annotation; with neither, the chord falls through
    // to later bindings.
    if (asks(KeyAction.COPY) && pdf && (state.selection != null || state.selectedAnnotation != null)) {
        copySelection(state, false); return true
    }
    // Copy the selection with its citation; skipped while a text field has focus.
    if (asks(KeyAction.COPY_WITH_CITATION) && pdf && !textFocused) return copySelectionWithCitation(state, Analytics.Via.KEY)
    // Push the current selection to the open note.
    if (asks(KeyAction.SEND_TO_NOTE) && pdf) return state.sendToNote(surface = Analytics.ThemeSurface.KEY)
    // Find passages similar to the selection — the keyboard's way to what the selection toolbar offers.
    if (asks(KeyAction.SIMILAR_PASSAGES) && pdf && (state.selection != null || state.selectedAnnotation != null)) {
        return state.findSimilarToSelection(source = Analytics.RelatedSource.KEY)
    }
    if (asks(KeyAction.ZOOM_IN) && pdf) { zoomBy(state, 1.15f); return true }
    // Since 1/1.15 ≈ 0.87, one zoom-out step reverses one zoom-in step.
    if (asks(KeyAction.ZOOM_OUT) && pdf) { zoomBy(state, 1f / 1.15f); return true }
    // Clearing the zoom to null is how this handler asks for fit-width.
    if (asks(KeyAction.FIT_WIDTH) && pdf) { state.zoom = null; return true }
    // The view that held the keys goes; the reader takes them for the new one.
    if (asks(KeyAction.TOGGLE_MODE)) { state.toggleMode(); state.requestFocus(); return true }
    // Figure previous and next act only while the slot is shown, passing -1 and 1 to step.
    if (asks(KeyAction.FIGURE_SLOT) && state.document != null) { state.toggleFigureSlot(); return true }
    if (asks(KeyAction.FIGURE_PREVIOUS) && state.figureSlotShown) { state.figureSlot.step(-1); return true }
    if (asks(KeyAction.FIGURE_NEXT) && state.figureSlotShown) { state.figureSlot.step(1); return true }
    // Page by screen: with a page flow the flow picks the target, otherwise
    // scroll by 90% of the viewport height.
    if (pdf && (asks(KeyAction.PAGE_DOWN) || asks(KeyAction.PAGE_UP))) {
        // Asked again only to get the direction. A PAGE_UP chord fails here and leaves asked as
        // PAGE_UP.
        val forward = asks(KeyAction.PAGE_DOWN)
        val flow = state.pageFlow
        if (flow == null) {
            // The height is read before the launch, so the distance is fixed at press time; a 1000
            // px viewport scrolls 900 px down or -900 px up.
            val height = state.listState.layoutInfo.viewportSize.height
            scope.launch {
                state.listState.animateScrollBy(
                    value = height * 0.9f * if (forward) 1 else -1,
                )
            }
        } else {
            // The flow picks the target from the list position, current page and direction; a null
            // paging does nothing, but the key still counts as handled.
            page(state, flow.pageKey(state.place(), state.currentPage, forward), scope)
        }
        return true
    }
    // The first and last page jumps are skipped while a text field has focus, leaving the key to
    // the field.
    if (pdf && asks(KeyAction.FIRST_PAGE) && !textFocused) { state.scrollTo(0); return true }
    if (pdf && asks(KeyAction.LAST_PAGE) && !textFocused) { state.scrollTo(state.pageCount - 1); return true }
    // Everything below acts only on a document shown as PDF.
    if (!pdf) return false
    // Escape unwinds one thing at a time.
    if (asks(KeyAction.ESCAPE)) {
        // The order is tool, then find, then note, then selection. With nothing to unwind the key
        // stays unhandled.
        return when {
            // The tool comes first, so one press leaves a drawing tool and a second press closes
            // find.
            state.tool != ReaderState.Tool.SELECT -> true.also { state.toggleTool(ReaderState.Tool.SELECT) }
            state.find.active -> true.also { state.find.close() }
            state.openNoteId != null -> true.also { state.openNoteId?.let(state::closeNote) }
            state.selection != null || state.selectedAnnotationId != null -> true.also { state.clearSelection() }
            else -> false
        }
    }
    // While a text field has focus, it keeps all remaining keys.
    if (textFocused) return false
    // Line up / down steps through the page flow unless it scrolls vertically;
    // with no page flow the key is left unhandled.
    if (asks(KeyAction.PAGE_LINE_DOWN) || asks(KeyAction.PAGE_LINE_UP)) {
        val flow = state.pageFlow
        // A null flow also passes this test and returns unhandled below. A vertical flow falls
        // through so the later actions can still match.
        if (flow?.direction != ScrollDirection.VERTICAL) {
            val target = state.pageFlow ?: return false
            // PAGE_LINE_DOWN is asked a second time only to get the direction, as in paging by
            // screen.
            page(state, target.lineKey(state.place(), asks(KeyAction.PAGE_LINE_DOWN)), scope)
            return true
        }
    }
    if (asks(KeyAction.DELETE)) {
        // Unhandled when no annotation is selected.
        return state.selectedAnnotationId?.let { state.deleteAnnotation(it); true } ?: false
    }
    // Pen and eraser switch with nothing selected, while highlight and underline below need a text
    // selection.
    if (asks(KeyAction.PEN)) { state.toggleTool(ReaderState.Tool.PEN); return true }
    if (asks(KeyAction.ERASER)) { state.toggleTool(ReaderState.Tool.ERASER); return true }
    if (asks(KeyAction.HIGHLIGHT) && state.selection != null) { state.annotateSelection("highlight"); return true }
    if (asks(KeyAction.UNDERLINE) && state.selection != null) { state.annotateSelection("underline"); return true }
    // Reached when no action matched, or when every matching action's condition failed.
    return false
}

// Where the reader is — the PageFlow measures against this.
fun ReaderState.place(): PageFlow.Place = listState.place()

/**
 * The first visible item's index and its scroll offset in pixels.
 */
fun LazyListState.place(): PageFlow.Place =
    PageFlow.Place(firstVisibleItemIndex, firstVisibleItemScrollOffset)

// One step of a key flow: a scroll animates by the distance, a jump lands on the
// page index and offset; no paging does nothing.
private fun page(state: ReaderState, paging: PageFlow.Paging?, scope: CoroutineScope) {
    // A By step animates in a launched coroutine; a To step calls requestScrollToItem directly,
    // without animation.
    when (paging) {
        is PageFlow.Paging.By -> scope.launch { state.listState.animateScrollBy(paging.distance) }
        is PageFlow.Paging.To -> state.listState.requestScrollToItem(paging.pageIndex, paging.offset)
        null -> {}
    }
}

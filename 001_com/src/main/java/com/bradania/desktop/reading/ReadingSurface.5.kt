package com.bradania.desktop.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.Chord
import com.bradania.desktop.reader.ReaderState
import kotlinx.coroutines.launch

@Composable
public fun ReadingSurfaceContent(
    model: ReadingSurfaceModel,
    onRevealSource: (Int) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester,
) {
    val state = model.state
    Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Any status other than Ready or Failed shows the loading indicator.
        when (state.readingStatus) {
            ReaderState.ReadingStatus.Ready -> ReadyColumn(model, onRevealSource, focusRequester)
            ReaderState.ReadingStatus.Failed ->
                Text(
                    text = Strings["reading.status.failed"],
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.align(Alignment.Center).padding(32.dp),
                )
            else ->
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Text(text = Strings["reading.status.loading"], style = MaterialTheme.typography.bodySmall)
                }
        }
    }
}

@Composable
private fun ReadyColumn(
    model: ReadingSurfaceModel,
    onRevealSource: (Int) -> Unit,
    focusRequester: FocusRequester,
) {
    val items = model.items
    val listState = rememberLazyListState()
    val keyScope = rememberCoroutineScope()
    val readAloud = model.readAloud
    val startReadAloud = model.startReadAloud
    val openFind = model.openFind
    val closeFind = model.closeFind
    var findFocused by remember { mutableStateOf(false) }
    // Keyed on the model, so the surface is detached from the old model when it is replaced or
    // when this column leaves composition.
    DisposableEffect(model) {
        onDispose {
            model.detachSurface()
        }
    }
    // Detach on teardown too: focusLeft fires once on a genuine loss of focus, and this covers the
    // surface leaving composition (document closed / navigated away) while it still had focus.
    DisposableEffect(readAloud) {
        onDispose {
            readAloud.detach()
        }
    }

    fun beforeChildren(chord: Chord): Boolean {
        // Read-aloud sees every chord before any surface shortcut, so while it claims a key, Tab,
        // Ctrl+F and Escape do not reach their usual handlers.
        if (readAloud.handleKey(chord)) return true
        // Tab starts read-aloud.
        if (chord == Chord(Key.Tab)) { startReadAloud(); return true }
        if (chord == Chord(Key.F, ctrl = true)) { openFind(); return true }
        // Escape is consumed only when the find bar is open; otherwise it is returned unhandled so
        // the model chords can still act on it.
        if (chord == Chord(Key.Escape)) {
            if (model.search.isOpen) { closeFind(); return true }
            return false
        }
        // While the in-document find field holds focus it owns the keyboard: the Ctrl-pair
        // scroll shortcuts must go to the text field (so they can edit / select the query),
        // not scroll the document.
        if (findFocused) return false
        return when (chord) {
            // Read-aloud is moved along with the list so its position follows the jump instead of
            // pulling the view back.
            Chord(Key.Home, ctrl = true) -> { readAloud.scrollTo(0); keyScope.launch { listState.scrollToItem(0) }; true }
            Chord(Key.MoveEnd, ctrl = true) -> {
                // An empty document gives -1 here; clamping to 0 keeps the read-aloud position and
                // the list scroll on a valid index.
                val last = (items.size - 1).coerceAtLeast(0)
                readAloud.scrollTo(last)
                keyScope.launch { listState.scrollToItem(last) }
                true
            }
            // One page is the viewport height in pixels, taken at key time, so a resized window
            // pages by its new height.
            Chord(Key.PageUp) -> { keyScope.launch { listState.animateScrollBy(-listState.layoutInfo.viewportSize.height.toFloat()) }; true }
            Chord(Key.PageDown) -> { keyScope.launch { listState.animateScrollBy(listState.layoutInfo.viewportSize.height.toFloat()) }; true }
            else -> false
        }
    }

    fun afterChildren(chord: Chord): Boolean = model.handleChord(chord)

    // Surface shortcuts run first and model chords only get a chord the surface declined, so a
    // model binding for Tab, Ctrl+F or the paging keys never fires here.
    val handleChord: (Chord) -> Boolean = { chord -> beforeChildren(chord) || afterChildren(chord) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(focusRequester)
            .onFocusChanged { if (!it.hasFocus) readAloud.focusLeft() }
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only KeyDown reaches the chord handler; key-up and repeat-type events fall
                // through unhandled so each press acts once.
                handleChord(Chord(key = event.key, ctrl = event.isCtrlPressed, shift = event.isShiftPressed, alt = event.isAltPressed))
            }
            .focusable(),
        state = listState,
    ) {
        itemsIndexed(items) { index, item ->
            ReadingBlockView(item, index = index, model = model, onRevealSource = onRevealSource)
        }
    }

    // This overlay is drawn after the list, so it sits on top; its position is stored on the model
    // for layout that depends on the container.
    Box(Modifier.fillMaxSize().onGloballyPositioned { model.container = it }) {
        if (model.search.isOpen) {
            ReadingFindBar(
                model = model,
                onClose = closeFind,
                onFocusedChange = { findFocused = it },
                modifier = Modifier.align(Alignment.TopEnd),
            )
        }
    }
}

package com.bradania.desktop.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.Chord
import com.bradania.desktop.reader.ReaderState
import kotlinx.coroutines.CoroutineScope

// Picks the ready column, the failure message or the loading indicator from the reading status.
@Composable
private fun ReadingSurfaceContentBody(
    modifier: Modifier,
    state: ReaderState,
    model: ReadingSurfaceModel,
    onRevealSource: (Int) -> Unit,
    focusRequester: FocusRequester,
) {
    Box(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Any status other than Ready or Failed falls to the loading branch, so a new status shows
        // the spinner until it gets its own case.
        when (state.readingStatus) {
            // Only this branch builds the ready column, so the model and read-aloud disposal
            // effects run when the status leaves Ready, not just when the whole surface goes away.
            ReaderState.ReadingStatus.Ready -> ReadyColumn(model, onRevealSource, focusRequester)
            ReaderState.ReadingStatus.Failed ->
                Text(
                    text = Strings.get("reading.status.failed"),
                    modifier = Modifier.align(Alignment.Center).padding(32.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            else ->
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Text(Strings.get("reading.status.loading"), style = MaterialTheme.typography.bodySmall)
                }
        }
    }
}

// Releases the model when the ready column leaves the composition.
private fun readyColumnModelEffect(model: ReadingSurfaceModel, disposableEffect: DisposableEffectScope): DisposableEffectResult =
    disposableEffect.onDispose { model.dispose() }

// Releases the read-aloud engine when the ready column leaves the composition.
private fun readyColumnReadAloudEffect(readAloud: ReadingReadAloud, disposableEffect: DisposableEffectScope): DisposableEffectResult =
    disposableEffect.onDispose { readAloud.close() }

// Tells read-aloud once focus has left the surface.
private fun readyColumnFocusLost(readAloud: ReadingReadAloud, it: FocusState) {
    // Only a full loss of focus stops read-aloud; focus moving between children of the surface
    // keeps hasFocus true and leaves it playing.
    if (!it.hasFocus) readAloud.focusLeft()
}

// Offers the chord to the before-children handlers first, then to the after-children ones.
private fun readyColumnKeyHandler(
    model: ReadingSurfaceModel,
    openFind: () -> Unit,
    readAloud: ReadingReadAloud,
    startReadAloud: () -> Unit,
    closeFind: () -> Unit,
    items: List<EngineSeedItem>,
    listState: LazyListState,
    findFocused: MutableState<Boolean>,
    keyScope: CoroutineScope,
    chord: Chord,
): Boolean = readyColumnBeforeChildren(model, openFind, readAloud, startReadAloud,
    closeFind, items, listState, findFocused, keyScope, chord) || readyColumnAfterChildren(model, chord)

/**
 * Keeps the find-field focus flag current so key handling can tell whether a chord was typed into
 * the find field.
 */
private fun readyColumnFindFocusChanged(findFocused: MutableState<Boolean>, it: Boolean) {
    readyColumnSetFindFocused(findFocused, it)
}

/**
 * Hands the model fresh layout coordinates on every placement change, so positions it computes
 * track the current container.
 */
private fun readyColumnContainerChanged(model: ReadingSurfaceModel, it: LayoutCoordinates) {
    model.setContainer(it)
}

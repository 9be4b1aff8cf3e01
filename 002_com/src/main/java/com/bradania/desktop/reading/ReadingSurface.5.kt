package com.bradania.desktop.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.ReaderState

/** The reading pane body: a loading or failure placeholder, or the block column once ready.
 * Recomposing against the stable [model] — state and handler inputs land on its fields. */
@Composable
private fun ReadingSurfaceContent(
    model: ReadingSurfaceModel,
    onRevealSource: (Int) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester,
): Unit = ReadingSurfaceContentBody(modifier, model.state, model, onRevealSource, focusRequester)

/** Fills the pane with the theme background and shows the content for the current reading status. */
@Composable
private fun ReadingSurfaceContentBody(
    modifier: Modifier,
    state: ReaderState,
    model: ReadingSurfaceModel,
    onRevealSource: (Int) -> Unit,
    focusRequester: FocusRequester,
) {
    // The background fills the whole pane in every status, so the placeholder and failure text
    // never show whatever lies behind the surface.
    Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Only Ready and Failed get their own branches; every other status falls through to the
        // loading placeholder, so a status added to ReadingStatus later shows a spinner rather
        // than failing to compile.
        when (state.readingStatus) {
            // The focus requester goes only to the ready column; while loading or failed, nothing
            // in this pane takes it.
            ReaderState.ReadingStatus.Ready -> ReadyColumn(model, onRevealSource, focusRequester)
            // Failure text uses the theme's error colour and is centred with padding so it stays
            // off the pane edges.
            ReaderState.ReadingStatus.Failed -> Text(
                Strings.get("reading.status.failed"),
                modifier = Modifier.align(Alignment.Center).padding(32.dp),
                color = MaterialTheme.colorScheme.error,
            )
            else -> Column(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The spinner is indeterminate; loading progress is never shown as a fraction.
                CircularProgressIndicator()
                Text(
                    Strings.get("reading.status.loading"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/*
 * Find bar for the PDF view. The typed text is kept locally and is committed to the shared
 * FindModel only on Enter. The field's focus is mirrored into find.fieldFocused so the pane's key
 * handler leaves typing keys alone, and each rise in find.focusRequests pulls focus into the
 * field. The counter and arrows read hits, currentIndex and searching straight from the model, so
 * they redraw when a search finishes.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings

/**
 * The reader's find panel in PDF mode: the query field over [FindModel], the hit count, previous /
 * next and close, and the handwriting group under it. Enter searches (again), Shift+Enter steps
 * back, Escape closes.
 */
@Composable
fun ReaderFindPanel(state: ReaderState, modifier: Modifier = Modifier) {
    val find = state.find
    // Keyed on the model, the local text restarts from the model's query when a different
    // FindModel arrives; typing changes only this copy.
    val text = remember(find) { mutableStateOf(find.query) }
    val field = remember { FocusRequester() }
    // A count of zero means focus was never asked for, so the first composition does not take
    // focus; runCatching keeps a request made before the field is attached from failing the
    // effect.
    LaunchedEffect(find.focusRequests) { if (find.focusRequests > 0) runCatching { field.requestFocus() } }
    Column(modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                placeholder = { Text(Strings.get("reader.find")) },
                singleLine = true,
                modifier = Modifier.weight(1f)
                    .focusRequester(field)
                    .onFocusChanged { find.fieldFocused = it.isFocused }
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Only key-down events are handled, and returning true keeps the key from
                        // reaching the field as well.
                        when (event.key) {
                            Key.Enter -> {
                                // A changed query, or a query with no hits, runs a fresh search,
                                // and the same query with hits steps forward: after searching
                                // "cel", typing "cell" and pressing Enter searches again instead
                                // of advancing.
                                if (event.isShiftPressed) find.previous()
                                else if (find.query != text.value || find.hits.isEmpty()) find.submit(text.value)
                                else find.next()
                                true
                            }
                            // Focus goes back to the reader, so the page keys work again after
                            // closing.
                            Key.Escape -> { find.close(); state.requestFocus(); true }
                            else -> false
                        }
                    },
            )
            // currentIndex is zero-based, so the first of 12 hits shows as "1 / 12".
            val count = if (find.hits.isEmpty()) "0" else "${find.currentIndex + 1} / ${find.hits.size}"
            // While a search runs, the ellipsis replaces the count, so no outdated count is shown.
            Text(if (find.searching) "…" else count, Modifier.padding(horizontal = 8.dp))
            IconButton(onClick = { find.previous() }, enabled = find.hits.isNotEmpty()) {
                Icon(Icons.Outlined.KeyboardArrowUp, Strings.get("reader.find.previous"))
            }
            IconButton(onClick = { find.next() }, enabled = find.hits.isNotEmpty()) {
                Icon(Icons.Outlined.KeyboardArrowDown, Strings.get("reader.find.next"))
            }
            IconButton(onClick = { find.close(); state.requestFocus() }) { Icon(Icons.Outlined.Close, Strings.get("common.close")) }
        }
        HandwritingFindSection(state)
    }
}

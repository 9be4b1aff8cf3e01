package com.bradania.desktop.cite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.bradania.desktop.auth.browse
import com.bradania.desktop.i18n.Strings
import kotlinx.coroutines.delay
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * How long the copy button shows its "copied" label, in milliseconds.
 */
private const val COPIED_MILLIS = 1500L

/**
 * Paper-mode citation preview, placed by [UnderMarker] relative to the hovered marker's anchor.
 * Enter/Exit on the card's own modifier flip [CitationHoverState.overCard], so the cursor can move
 * from the marker into the card. Renders nothing when nothing is hovered.
 */
@Composable
fun CitationCardPopup(hover: CitationHoverState, onShowInList: (ReferenceListEntry) -> Unit) {
    // Returns before creating the Popup, so no empty window stays on screen while nothing is
    // hovered.
    val shown = hover.shown ?: return
    val anchor = shown.anchor
    // Stable across recompositions unless the anchor rect changes, so Popup doesn't see a new
    // positionProvider every frame.
    val placement = remember(anchor) { UnderMarker(shown.anchor) }
    Popup(popupPositionProvider = placement) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            tonalElevation = 3.dp,
            shadowElevation = 8.dp,
            modifier = Modifier
                .widthIn(min = 260.dp, max = 440.dp)
                .onPointerEvent(PointerEventType.Enter) { hover.overCard(true) }
                .onPointerEvent(PointerEventType.Exit) { hover.overCard(false) },
        ) {
            CitationCard(shown.label, shown.entries) { entry ->
                hover.dismiss() // close the card, then show the entry in the list
                onShowInList(entry)
            }
        }
    }
}

/**
 * The citation card's content — one numeric group: its label over each entry's reference text,
 * with copy / show-in-list / open affordances you can click without leaving the hover.
 *
 * Callers wrap this in whatever surface fits; the paper's hover tooltip puts it inside a floating
 * [Surface]. Entries with a link get an open button labelled for a DOI, an arXiv id or a plain link.
 */
@Composable
fun CitationCard(
    label: String,
    entries: List<ReferenceListEntry>,
    onShowInList: (ReferenceListEntry) -> Unit,
) {
    // Height is capped at 380 dp and the content scrolls, so a long group can't grow the popup
    // past the screen.
    Column(
        Modifier
            .heightIn(max = 380.dp)
            .verticalScroll(rememberScrollState())
            .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        entries.forEachIndexed { i, entry ->
            if (i > 0) HorizontalDivider(modifier = Modifier.padding(top = 2.dp, bottom = 8.dp))
            Text(entry.text, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
            // One flag per entry, keyed on the entry, so copying one reference relabels only its
            // own button and a changed entry starts uncopied.
            var copied by remember(entry) { mutableStateOf(false) }
            // Revert the "copied" label after a short pause.
            if (copied) {
                // Keyed on entry, so a second click while the label already reads "copied" does
                // not restart the pause; the label reverts 1500 ms after the first click.
                LaunchedEffect(entry) {
                    delay(COPIED_MILLIS)
                    copied = false
                }
            }
            // Flows the actions onto further rows when the card, at most 440 dp wide, can't fit
            // them on one line.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                CardAction(if (copied) Strings.get("cite.card.copied") else Strings.get("cite.card.copy")) {
                    // Copies entry.body, not the displayed entry.text, so the clipboard can differ
                    // from what the card shows.
                    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(entry.body), null)
                    copied = true
                }
                CardAction(Strings.get("cite.card.showInList")) { onShowInList(entry) }
                entry.link?.let { link ->
                    val openLabel = when {
                        // A DOI wins over an arXiv id when both are parsed; only the label
                        // changes, the opened target is always entry.link.
                        entry.parsed?.doi != null -> Strings.get("cite.card.open.doi")
                        entry.parsed?.arxiv != null -> Strings.get("cite.card.open.arxiv")
                        else -> Strings.get("cite.card.open.link")
                    }
                    // A failure to open the browser is swallowed so a click can't throw out of the
                    // composition.
                    CardAction(openLabel) { runCatching { browse(link) } }
                }
            }
        }
    }
}

@Composable
private fun CardAction(text: String, onClick: () -> Unit) {
    TextButton(onClick, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)) {
        Text(text, style = MaterialTheme.typography.labelMedium)
    }
}

/*
 * Shows a bar that lets the user go back to where a jump to a reference or figure started, or
 * dismiss that starting point. It reads jumpOrigin, mode and readingSplitShown from the
 * ReaderState it is given, and renders nothing when no origin is recorded or the origin's view is
 * not on screen. Its two buttons call jumpBack and forgetJumpOrigin on that same state.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings

/** Rücksprung-Leiste nach einem Sprung zu einer Referenz oder Abbildung. */
@Composable
fun ReferenceJumpBack(state: ReaderState) {
    // Without a recorded origin there is nothing to return to, so no bar is composed.
    val origin = state.jumpOrigin ?: return
    // Sichtbar gegen die wirklich gerenderte Ansicht: Im geteilten Lesen
    // ist die Seite auch außerhalb des Lesen-Modus da.
    if (origin.reading != (state.mode == ReaderState.Mode.READING) &&
        !state.readingSplitShown
    ) {
        // Example: an origin recorded while reading, with the mode now different and no split
        // shown, hides the bar.
        return
    }

    Row(
        Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 12.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Figure jumps get their own label; every other jump kind uses the citation text.
        val key = if (origin.kind == ReaderState.JumpKind.FIGURE)
            "figureSlot.back.text" else "cite.back.text"
        Text(
            Strings.get(key),
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // This icon has no content description, so only the label beside it describes the button.
        TextButton(onClick = state::jumpBack) {
            Icon(
                Icons.Outlined.ArrowBack,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        }
        // Closing discards the origin instead of jumping back to it.
        TextButton(onClick = state::forgetJumpOrigin) {
            Icon(
                Icons.Outlined.Close,
                contentDescription = Strings.get("nav.ariaClose"),
                tint = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        }
    }
}

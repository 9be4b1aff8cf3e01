package com.bradania.desktop.reader

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.annotations.StoredHighlight

// Note draft panel drawn inside a page.
@Composable
private fun pdfPageNoteDraftPanel(state: ReaderState) {
    NoteDraftPanel(state)
}

// Tooltip content for a stored note; blank notes fall back to a placeholder text.
@Composable
private fun noteTooltipBody(note: StoredHighlight) {
    // Null text and whitespace-only text both count as blank here, so either shows the
    // placeholder.
    val body = note.text?.takeIf(String::isNotBlank) ?: Strings.get("reader.note.empty")
    // Long notes stop at eight lines and end in an ellipsis, which keeps the tooltip's height
    // bounded.
    Text(
        body,
        style = MaterialTheme.typography.bodySmall,
        maxLines = 8,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

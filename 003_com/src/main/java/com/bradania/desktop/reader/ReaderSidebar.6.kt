package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings

// Draws a single note line in the reader sidebar: a note icon
// followed by the comment text in italic.
@Composable
private fun CommentLine(comment: String) {
    // Top alignment keeps the icon beside the first line when the comment wraps onto two or three
    // lines.
    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The 1dp top padding nudges the 14dp icon down against the bodySmall first line; the
        // auto-mirrored icon flips in right-to-left layouts.
        Icon(
            Icons.AutoMirrored.Outlined.StickyNote2,
            contentDescription = Strings.get("reader.kind.note"),
            modifier = Modifier
                .padding(top = 1.dp)
                .size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Long comments stop at three lines and end in an ellipsis, so one note cannot stretch its
        // sidebar row without limit.
        Text(
            text = comment,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
            fontStyle = FontStyle.Italic,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
    }
}

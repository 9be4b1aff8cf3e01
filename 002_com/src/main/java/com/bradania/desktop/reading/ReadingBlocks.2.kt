package com.bradania.desktop.reading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.bradania.desktop.ui.help.IconTip
import com.bradania.zotero.annotations.StoredHighlight

@Suppress("LongParameterList")
@Composable
private fun GutterButton(
    icon: ImageVector,
    label: String,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    onClick: () -> Unit,
) {
    IconTip(
        label = label,
        triggerContent = {
            IconButton(onClick = onClick) {
                // The tooltip label doubles as the content description, so screen readers announce
                // the same text the tooltip shows.
                Icon(icon, contentDescription = label, tint = tint)
            }
        },
    )
}

@Composable
fun Tip(
    text: String,
) {
    val shape = RoundedCornerShape(6.dp)
    // Inverse surface colour with elevation sets the tip apart from the content beneath it.
    Surface(
        shape = shape,
        color = MaterialTheme.colorScheme.inverseSurface,
        shadowElevation = 4.dp,
    ) {
        Text(text)
    }
}

// Shows at most three badges per note kind, followed by a count of the remaining ones.
@Composable
private fun NoteBadges(
    notes: List<StoredHighlight>,
    model: ReadingSurfaceModel,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // groupBy keeps kinds in order of first appearance and notes in list order, so the cap of
        // three applies to each kind separately, not to the whole list.
        notes.groupBy { it.kind }.forEach { (_, kindNotes) ->
            kindNotes.take(3).forEach { note ->
                NoteBadge(note, model)
            }
            if (kindNotes.size > 3) {
                // For example, five notes of one kind show three badges followed by "+2".
                Text(
                    "+${kindNotes.size - 3}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

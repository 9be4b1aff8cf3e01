package com.bradania.desktop.similar

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings

/**
 * One found passage: its paper, page and text, a button opening it in place and, when
 * [onOpenAltLeaf] is given, one opening it beside.
 */
@Composable
internal fun ResultRow(result: SimilarPassages.Result, onOpen: () -> Unit, onOpenAltLeaf: (() -> Unit)?) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(
            result.paper.title,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            Strings.get("similar.page", result.page + 1),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(result.text, maxLines = 5, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        Row {
            TextButton(onClick = onOpen) { Text(Strings.get("similar.open")) }
            onOpenAltLeaf?.let { TextButton(onClick = it) { Text(Strings.get("shortcuts.openBeside")) } }
        }
    }
    HorizontalDivider()
}

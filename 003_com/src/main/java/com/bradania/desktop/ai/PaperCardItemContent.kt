/*
 * Renders one card in a lazy list of paper rows. The row is picked by index, then shown as a bold
 * title, an optional meta line, a labelled section for every PaperCardField and a card button,
 * followed by a divider. The two callbacks are passed straight through to the per-field sentences
 * and the button, so clicks go back to the caller with the row they belong to.
 */
package com.bradania.desktop.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.ai.PaperCardLabels
import com.bradania.mendeley.ai.PaperCardTableRow

/**
 * Captures the rows, labels and callbacks once so the list can call invoke for each index without
 * rebuilding them.
 */
internal class PaperCardItemContent(
    private val items: List<PaperCardTableRow>,
    private val onOpenCard: (PaperCardTableRow) -> Unit,
    private val labels: PaperCardLabels,
    private val onOpen: (PaperCardTableRow, PaperCardField, Int?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; otherwise the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    item.title,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.semantics { heading() },
                )
                // When meta is null no subtitle is emitted, so the title stands alone.
                item.meta?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Walks every enum entry in declaration order, so each card lists the same sections in
            // the same sequence.
            PaperCardField.entries.forEach { field ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        labels.name(field),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Sentences(item, field, labels, onOpen, MaterialTheme.typography.bodyMedium)
                }
            }
            CardButton(item, onOpenCard)
        }
        // Sits outside the padded Column, so it separates consecutive cards without the 12.dp
        // vertical padding inside it.
        HorizontalDivider()
    }
}

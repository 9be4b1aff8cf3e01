package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.ai.PaperCardLabels
import com.bradania.mendeley.ai.PaperCardSidecar
import com.bradania.mendeley.translation.TranslationAILabel

// Adds one entry per card field, a header plus one entry per cited passage (only when there are
// any), and a closing provenance entry to the lazy list.
private fun LazyListScope.cardItems(
    sidecar: PaperCardSidecar.SidecarCard,
    labels: PaperCardLabels,
    state: ReaderState,
    translation: CardTranslation,
    aiLabel: TranslationAILabel,
) {
    val card = sidecar.card
    for (field in PaperCardField.entries) {
// The "field-" prefix keeps these keys apart from the fixed "passages" and "provenance" keys.
item(key = "field-" + field.key) {
        PaperCardFieldRow(field, labels, card, translation, aiLabel, state)
        }
    }
    val passages = card.citedPassages
    // Skipping an empty list also drops the header, so no title is shown without passages under
    // it.
    if (passages.isNotEmpty()) {
item(key = "passages") {
        Text(
            labels.passages,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.secondary,
            modifier = Modifier.padding(top = 8.dp)
        )
        }
// Lazy list keys must be unique across the whole list, so two passages with the same number would
// make Compose throw.
items(passages, key = { it.number }) { passage ->
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "[P" + passage.number + "]",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                PageLink(passage.page, labels, state)
            }
            // Only the quote is selectable; the number label and page link stay outside the
            // selection.
            SelectionContainer {
                Text(
                    passage.quote,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    }
// The provenance line always renders, even when no passages are shown.
item(key = "provenance") {
    Text(
        "${sidecar.modelId} · ${sidecar.promptVersionId} · ${sidecar.extractionVersionId}",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 4.dp)
    )
    }
}

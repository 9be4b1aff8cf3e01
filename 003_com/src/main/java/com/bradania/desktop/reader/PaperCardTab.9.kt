package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.ai.AIOrigin
import com.bradania.mendeley.ai.PaperCardLabels
import com.bradania.mendeley.ai.PaperCardPassage
import com.bradania.mendeley.ai.PaperCardSidecar
import com.bradania.mendeley.translation.TranslationTargetLanguage

// Lazy list item content for the paper cards, the provenance and dropped-count
// notes, the page link semantics, the make-card button content and the
// translation toggle callback.

// Heading shown above the passage items.
private fun passagesHeading(labels: PaperCardLabels): @Composable LazyItemScope.() -> Unit = {
    Text(
        labels.passages,
        modifier = Modifier.padding(top = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * The "passage-" prefix keeps these keys apart from other items' keys in the same lazy list. Two
 * passages with the same number would give a duplicate key, which the lazy list rejects.
 */
private fun passageKey(passage: PaperCardPassage): Any = "passage-${passage.number}"

// Tells which model made the card and when, and how many cards were dropped.
private fun provenanceItem(sidecar: PaperCardSidecar.SidecarCard): @Composable LazyItemScope.() -> Unit = {
    val date = PaperCardSidecar.dateText(sidecar.madeAtEpochSeconds, Strings.locale)
    Column(
        modifier = Modifier.padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // The icon is decorative (no description), and the 2 dp top padding lines it up with
            // the note's first text line, since the row aligns to the top.
            Icon(
                Icons.Outlined.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.padding(top = 2.dp).size(14.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // Both string keys take the same two arguments: the model ID, then the formatted date.
            val provenance = if (AIOrigin.isOwnKey(sidecar.modelID)) {
                "ai.cards.view.provenanceOwnKey"
            } else {
                "ai.cards.view.provenance"
            }
            Note(Strings.get(provenance, sidecar.modelID, date), Modifier.padding(start = 6.dp))
        }
        // The dropped note shows only for a positive count, so zero hides it.
        if (sidecar.dropped > 0) {
            Note(Strings.get("ai.cards.dropped", sidecar.dropped.toString()))
        }
    }
}

private fun pageLinkSemantics(description: String): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = description
}

/**
 * The label is a string key, resolved here rather than passed as display text.
 */
private fun makeCardContent(label: String): @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.AutoAwesome, contentDescription = null, modifier = Modifier.size(16.dp))
    Text(Strings.get(label), modifier = Modifier.padding(start = 6.dp))
}

private fun translationToggle(
    translation: CardTranslation,
    card: PaperCardSidecar.SidecarCard,
    language: TranslationTargetLanguage,
): (Boolean) -> Unit = {
    translation.toggle(it, card, language)
}

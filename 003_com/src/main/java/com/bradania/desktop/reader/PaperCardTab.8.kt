package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.translation.LabelledCopies
import com.bradania.mendeley.ai.PaperCard
import com.bradania.mendeley.ai.PaperCardExport
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.ai.PaperCardLabels
import com.bradania.mendeley.translation.TranslationAILabel
import com.bradania.mendeley.translation.aiLabelStyle
import com.bradania.mendeley.translation.labelledTranslation

// Draws one field of a paper card as a list item: its label, its sentences,
// any shown translations with their AI label, and the page links of each sentence.
@Composable
private fun LazyItemScope.CardField(
    labels: PaperCardLabels,
    field: PaperCardField,
    card: PaperCard,
    translation: CardTranslation,
    aiLabel: TranslationAILabel,
    state: ReaderState,
) {
    Column(
        modifier = Modifier.padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            labels.name(field),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
        // Sentences keep the card's order, and each one is followed by its own translation and
        // page links.
        val sentences = card.sentences(field)
        if (sentences.isEmpty()) {
            // An empty field still shows a dash under its label, so the label never stands alone.
            Note("—")
        } else {
            sentences.forEach { sentence ->
                SelectionContainer {
                    Text(
                        sentence.text,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (translation.shown) {
                    // Translations are looked up by the sentence text, so repeated sentences share
                    // one translation, and a sentence with no entry simply shows none.
                    translation.translations[sentence.text]?.let { target ->
                        LabelledCopies(aiLabel) {
                            // The translation sits in its own selection container, apart from the
                            // source sentence above it, so a selection holds only one of the two.
                            SelectionContainer {
                                Text(
                                    labelledTranslation(
                                        target,
                                        aiLabel,
                                        aiLabelStyle(
                                            MaterialTheme.typography.labelSmall.fontSize,
                                        ),
                                    ),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
                val pages = PaperCardExport.pages(sentence, card)
                // The row is drawn only when the sentence has pages, so a sentence without pages
                // adds no empty row or spacing.
                if (pages.isNotEmpty()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        pages.forEach { page -> PageLink(page, labels, state) }
                    }
                }
            }
        }
    }
}

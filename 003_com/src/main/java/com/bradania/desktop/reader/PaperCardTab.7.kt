package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.ai.DesktopOnDeviceAI
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.ai.PaperCardAvailability
import com.bradania.mendeley.ai.PaperCardLabels
import com.bradania.mendeley.ai.PaperCardMaker
import com.bradania.mendeley.ai.PaperCardSidecar
import com.bradania.mendeley.translation.TranslationAILabel
import com.bradania.mendeley.translation.TranslationTargetLanguage

@Composable
private fun Note(text: String, modifier: Modifier = Modifier) {
  Text(
    text = text,
    modifier = modifier,
    style = MaterialTheme.typography.bodySmall,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
  )
}

@Composable
private fun PaperCardTitle(state: ReaderState) {
  Text(text = state.paper.title, style = MaterialTheme.typography.titleSmall)
}

@Composable
private fun LazyItemScope.PaperCardTitleItem(state: ReaderState) {
  // Makes the title text selectable for copying.
  SelectionContainer { PaperCardTitle(state) }
}

@Composable
private fun LazyItemScope.CardTranslationItem(
  translation: CardTranslation,
  card: PaperCardSidecar.SidecarCard,
  language: TranslationTargetLanguage,
) {
  CardTranslationRow(translation, card, language)
}

@Composable
private fun LazyItemScope.RemakeCardItem(
  maker: PaperCardMaker,
  state: ReaderState,
  card: PaperCardSidecar.SidecarCard,
) {
  // Keyed on both state and card, so a new card gets a new lambda; a lambda kept from an earlier
  // card would remake the wrong card.
  val remake = remember(state, card) { { state.makePaperCard(card) } }
  MakeCard(maker = maker, label = "ai.cards.view.remake", explain = false, onMake = remake)
}

@Composable
private fun LazyItemScope.MakeCardItem(
  maker: PaperCardMaker,
  state: ReaderState,
  unshared: Boolean,
) {
  Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // Keyed on state alone, so recompositions pass the same onMake instance.
    val make = remember(state) { { state.makePaperCard() } }
    MakeCard(maker = maker, label = "ai.cards.view.make", explain = true, onMake = make)
    if (unshared) Note(Strings["ai.cards.view.unshared"])
  }
}

/**
 * Lazy list items of the paper card panel: the title, then either the loaded card with its
 * translation and remake action, the make action, or a note when no card can be made.
 */
private fun LazyListScope.paperCardLazyItems(
  loaded: Loaded?,
  paper: PaperCardSidecar.Paper?,
  translatable: Boolean,
  language: TranslationTargetLanguage?,
  labels: PaperCardLabels,
  state: ReaderState,
  translation: CardTranslation,
  aiLabel: TranslationAILabel,
  unshared: Boolean,
  maker: PaperCardMaker,
) {
  item { PaperCardTitleItem(state) }

  val card = loaded?.card
  // Read once here, so the remake and make checks use the same value.
  val onDeviceOffered = DesktopOnDeviceAI.isOffered()
  // Without a paper, only the title item is emitted.
  if (paper != null) {
    when {
      // Nothing more to show until the card state has loaded.
      loaded == null -> Unit

      card != null -> {
        if (translatable && language != null) {
          // The fixed key keeps this row's item identity when the items around it change.
          item(key = "translation") { CardTranslationItem(translation, card, language) }
        }
        cardItems(card, labels, state, translation, aiLabel)
        if (unshared) item { Note(Strings["ai.cards.view.unshared"]) }
        // The first argument says whether a card exists. It is true here because this branch has a
        // card, and false in the make branch below.
        if (PaperCardAvailability.offersRemake(true, onDeviceOffered, paper.canRead)) {
          item { RemakeCardItem(maker, state, card) }
        }
      }

      // Reached only once the card state has loaded and holds no card.
      PaperCardAvailability.offersMake(false, onDeviceOffered, paper.canRead) -> {
        item { MakeCardItem(maker, state, unshared) }
      }

      else -> item { Note(Strings["ai.cards.view.cantRead"]) }
    }
  }
}

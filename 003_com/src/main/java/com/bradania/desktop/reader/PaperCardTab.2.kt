package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.export.PaperCardBatch
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reading.ReadingTranslationGate
import com.bradania.desktop.translation.rememberTranslationAILabel
import com.bradania.mendeley.ai.PaperCardAvailability
import com.bradania.mendeley.ai.PaperCardTranslation
import com.bradania.mendeley.translation.TranslationTarget
import com.bradania.mendeley.ui.AppPrefs

// Works out the shown card, the translation state and whether the card can be translated,
// then lays out the card list.
@Composable
fun PaperCardPanel(state: ReaderState) {
    val paper = state.paperCardPaper
    val loaded = rememberCard(state, paper, paper != null)

    val locale = Strings.locale
    // Keyed on the locale so the labels are rebuilt after a language switch.
    val labels = remember(locale) { PaperCardBatch.localizedLabels() }
    val maker = state.paperCard
    val scope = rememberCoroutineScope()

    // Kept for as long as state is the same; it runs on this composition's scope, which is
    // cancelled when the panel leaves composition.
    val translation = remember(state) { CardTranslation(scope) }

    // Follow the shown card's translation into the target language while translation is
    // available; otherwise hide it.
    val card = loaded?.card
    val targetLocale = TranslationTarget.translating
    val applicable = remember(card, targetLocale) {
        card != null && targetLocale != null && PaperCardTranslation.offers(card.card, targetLocale)
    }
    // The gate is checked outside remember, so it is re-read on every recomposition.
    val canShowTranslated = applicable && ReadingTranslationGate.missing() == null
    // Restarts whenever the card, target or gate result changes, cancelling the earlier run; the
    // null checks repeat so the compiler can smart-cast.
    LaunchedEffect(card, targetLocale, canShowTranslated) {
        if (canShowTranslated && card != null && targetLocale != null) {
            translation.follow(card, targetLocale)
        } else {
            translation.hide()
        }
    }
    val aiReviewed = rememberTranslationAILabel()
    val showsUnshared = PaperCardAvailability.showsUnshared(AppPrefs.inkSyncEnabled)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        paperCardItems(
            loaded, paper, canShowTranslated, targetLocale, labels, state, translation,
            aiReviewed, showsUnshared, maker, this,
        )
    }
}

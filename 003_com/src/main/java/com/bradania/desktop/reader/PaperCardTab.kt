/*
 * Shows the reader's paper card tab with Compose. It decides whether the tab appears, loads the
 * paper's card and lays the result out as a lazy list: the title, an optional translation toggle,
 * one entry per card field, cited passages, provenance, and make or remake actions. The card comes
 * from the desktop local store for papers that don't travel, and otherwise from the sidecar in the
 * session's ink document. rememberCard serves both rememberCardTabShown and PaperCardPanel. The
 * panel passes the loaded card to a CardTranslation that follows the target language, and
 * paperCardLazyItems picks between showing the card, offering to make one, or a can't-read note.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bradania.desktop.ai.DesktopOnDeviceAI
import com.bradania.desktop.ai.DesktopPaperCards
import com.bradania.desktop.ai.OwnKeyMessages
import com.bradania.desktop.ai.OwnKeyRunNote
import com.bradania.desktop.export.PaperCardBatch
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reading.ReadingTranslationGate
import com.bradania.desktop.translation.LabelledCopies
import com.bradania.desktop.translation.rememberTranslationAILabel
import com.bradania.desktop.translation.shared
import com.bradania.desktop.ui.TranslationModelSection
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ai.AIOrigin
import com.bradania.mendeley.ai.OnDeviceAI
import com.bradania.mendeley.ai.PaperCard
import com.bradania.mendeley.ai.PaperCardAvailability
import com.bradania.mendeley.ai.PaperCardExport
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.ai.PaperCardLabels
import com.bradania.mendeley.ai.PaperCardLocalStore
import com.bradania.mendeley.ai.PaperCardMaker
import com.bradania.mendeley.ai.PaperCardPassage
import com.bradania.mendeley.ai.PaperCardSidecar
import com.bradania.mendeley.ai.PaperCardTranslation
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.translation.TranslationAILabel
import com.bradania.mendeley.translation.TranslationModelDownload
import com.bradania.mendeley.translation.TranslationTarget
import com.bradania.mendeley.translation.TranslationTargetLanguage
import com.bradania.mendeley.translation.aiLabelStyle
import com.bradania.mendeley.translation.labelledTranslation
import com.bradania.mendeley.ui.AppPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns null while nothing has loaded yet, and a Loaded wrapper once a lookup has finished. A
 * Loaded whose card is null means the lookup found no card, so callers can tell "still loading"
 * from "no card". produceState keeps its state across restarts, so a card loaded earlier stays in
 * place while a newer revision loads.
 */
@Composable
private fun rememberCard(
    state: ReaderState,
    paper: PaperCardSidecar.Paper?,
    wanted: Boolean,
): Loaded? {
    val session = state.session
    // The desktop's local store, only for papers that don't travel.
    val store: PaperCardLocalStore? = remember(paper?.travels) {
        if (paper != null && !paper.travels) DesktopPaperCards.localStore() else null
    }
    // Reload when the store revision changes; without a store, when the session ink version does.
    val revision = store?.revision ?: session.inkVersion
    // Any change in paper, revision, wanted or store relaunches the load. Until the first
    // assignment the initial null stands.
    val card by produceState<Loaded?>(null, paper, revision, wanted, store) {
        // When the load isn't wanted or there is no paper, the value is left as it was rather than
        // cleared.
        if (!wanted || paper == null) return@produceState
        // Wrapping the result in Loaded lets a null card still count as finished.
        value = Loaded(
            if (store != null) {
                // The store lookup runs on the IO dispatcher so it stays off the UI thread.
                withContext(Dispatchers.IO) { store.card(paper.documentId) }
            } else {
                // With no ink document the let yields null, so the result is Loaded(null), which
                // counts as "no card". Sidecar parsing runs on the Default dispatcher.
                session.ink.doc?.let { withContext(Dispatchers.Default) { PaperCardSidecar.read(it) } }
            },
        )
    }
    return card
}

@Composable
fun rememberCardTabShown(state: ReaderState): Boolean {
    // Without a paper for cards the tab is never shown.
    val paper = state.paperCardPaper ?: return false
    val offered = DesktopOnDeviceAI.isOffered()
    // Remembered per paper, so canRead is read once for each paper rather than on every
    // recomposition.
    val canMake = remember(paper) { paper.canRead }
    // The card is only read when the tab isn't already offered for making one.
    val mustCheckCard = !PaperCardAvailability.offersMake(false, offered, canMake)
    // When making is offered the card isn't loaded at all. The card then stays null and the
    // decision rests on whether the model is offered and whether the text can be read.
    val card = rememberCard(state, paper, wanted = mustCheckCard)
    // hasCard is false both while loading and when no card exists.
    return cardTabShown(state.paper, hasCard = card?.card != null, offered, canRead = canMake)
}

/**
 * Whether to offer the card tab: never for a companion paper, only when the sidecar keeps a card
 * for the paper, and then as the availability rules decide from the card, the model and the text.
 */
fun cardTabShown(paper: OpenPaper, hasCard: Boolean, modelOffered: Boolean, canRead: Boolean): Boolean =
    !paper.isCompanion &&
        PaperCardSidecar.keepsCard(paper.documentId, Paywall.isFreeSurface(paper)) &&
        PaperCardAvailability.entryShown(hasCard, modelOffered, canRead)

// Works out the shown card, the translation state and whether the card can be translated,
// then lays out the card list.
@Composable
fun PaperCardPanel(state: ReaderState) {
    // paperCardPaper may be null. Loading is only wanted when there is a paper, and the title item
    // is still shown without one.
    val paper = state.paperCardPaper
    val loaded = rememberCard(state, paper, paper != null)

    val locale = Strings.locale
    // Rebuilt only when the UI locale changes, so field names follow a language switch.
    val labels = remember(locale) { PaperCardBatch.localizedLabels() }
    val maker = state.paperCard
    val scope = rememberCoroutineScope()

    // One CardTranslation is kept per ReaderState. It gets the panel's composition-bound scope,
    // which is cancelled when the panel leaves the composition.
    val translation = remember(state) { CardTranslation(scope) }

    // Follow the shown card's translation into the target language while translation is
    // available; otherwise hide it.
    val card = loaded?.card
    val targetLocale = TranslationTarget.translating
    // Recomputed only when the card or the target language changes. It is false when either is
    // missing.
    val applicable = remember(card, targetLocale) {
        card != null && targetLocale != null && PaperCardTranslation.offers(card.card, targetLocale)
    }
    // Translation is shown only if the gate reports nothing missing, meaning missing() returns
    // null. This check is read on every recomposition rather than remembered.
    val canShowTranslated = applicable && ReadingTranslationGate.missing() == null
    // Restarts whenever the card, the target or availability changes. Losing any of them hides the
    // translation instead of leaving a stale one in place.
    LaunchedEffect(card, targetLocale, canShowTranslated) {
        if (canShowTranslated && card != null && targetLocale != null) {
            translation.follow(card, targetLocale)
        } else {
            translation.hide()
        }
    }
    val aiReviewed = rememberTranslationAILabel()
    // Decides from the ink sync preference whether the note about the card not being shared
    // appears.
    val showsUnshared = PaperCardAvailability.showsUnshared(AppPrefs.inkSyncEnabled)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        paperCardLazyItems(
            loaded, paper, canShowTranslated, targetLocale, labels, state, translation,
            aiReviewed, showsUnshared, maker,
        )
    }
}

// Adds one entry per card field, a header plus one entry per cited passage (only when there are
// any), and a closing provenance entry to the lazy list.
private fun LazyListScope.cardItems(
    sidecar: PaperCardSidecar.SidecarCard,
    labels: PaperCardLabels,
    state: ReaderState,
    translation: CardTranslation,
    aiLabel: TranslationAILabel?,
) {
    val card = sidecar.card
    for (field in PaperCardField.entries) {
// Keys must be unique across the whole list. The "field-", "passage-", "passages", "provenance"
// and "translation" keys are kept apart by their distinct prefixes.
item(key = "field-" + field.key) {
        CardField(labels, field, card, translation, aiLabel, state)
        }
    }
    val passages = card.passages
    if (passages.isNotEmpty()) {
// The heading and the passage entries are added only when the card cites at least one passage.
item(key = "passages", content = passagesHeading(labels))
// Passage numbers must be unique within a card, because LazyColumn rejects duplicate item keys.
items(passages, key = ::passageKey) { passage ->
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Shows the passage number as a tag, for example number 3 becomes "[P3]".
                Text(
                    "[P" + passage.number + "]",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                PageLink(passage.page, labels, state)
            }
            SelectionContainer {
                Text(
                    passage.text,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    }
// Always the last entry, after the fields and passages.
item(key = "provenance", content = provenanceItem(sidecar))
}

// A clickable page-number label that opens the page in the reader.
@Composable
private fun PageLink(page: Int, labels: PaperCardLabels, state: ReaderState) {
    // page is zero-based, and the spoken label shows it one-based: page 0 gives "1".
    val pageLabel = Strings.get("ai.cards.view.page.open", (page + 1).toString())
    Text(
        text = labels.pageText(page),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier =
            Modifier
                .clip(RoundedCornerShape(4.dp))
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(
                    onClickLabel = pageLabel,
                    onClick = { state.goToPage(page) },
                ).semantics { contentDescription = pageLabel }
                .padding(horizontal = 4.dp, vertical = 2.dp),
    )
}

@Composable
private fun MakeCard(maker: PaperCardMaker, label: String, explain: Boolean, onMake: () -> Unit) {
    // Shared by the make and remake actions. explain adds the explanatory notes, and maker.phase
    // switches between a progress row and the button.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // O estado é lido uma vez e também decide se o botão fica ativo.
        val status = DesktopOnDeviceAI.status()
        when (status) {
            // When the on-device model is missing, the shared model download section is shown
            // above the button. The button itself stays disabled until the status is READY.
            OnDeviceAI.Status.NEEDS_MODEL ->
                TranslationModelSection(TranslationModelDownload.shared)
            else -> Unit
        }
        // Nota explicativa, só quando pedida.
        if (explain) {
            Row(verticalAlignment = Alignment.Top) {
                Icon(
                    imageVector = Icons.Outlined.AutoAwesome,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = 2.dp).size(14.dp)
                )
                Note(Strings.get("ai.cards.view.explain"), Modifier.padding(start = 6.dp))
            }
            // Shows the run note with the per-paper token estimate for making a card.
            OwnKeyRunNote(perPaper = com.bradania.mendeley.ai.OwnKeyEstimate.CARD_TOKENS)
        }
        // MAKING replaces the button with a spinner. FAILED shows the button again so the user can
        // retry, followed by the error note.
        when (maker.phase) {
            PaperCardMaker.Phase.MAKING -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Note(Strings.get("ai.cards.view.making"))
            }
            PaperCardMaker.Phase.IDLE, PaperCardMaker.Phase.FAILED -> {
                Button(
                    onClick = onMake,
                    enabled = status == OnDeviceAI.Status.READY
                ) { Text(Strings.get(label)) }
                if (maker.phase == PaperCardMaker.Phase.FAILED) {
                    // Recusa e falha do provedor têm chave própria; o resto
                    // cai na mensagem genérica.
                    val key = when {
                        // A refusal takes precedence over a known provider failure when picking
                        // the message.
                        maker.refused -> "ai.ownKey.error.refused"
                        else -> maker.providerFailure?.let { OwnKeyMessages.key(it) } ?: "ai.cards.view.failed"
                    }
                    Note(Strings.get(key))
                }
            }
        }
    }
}

@Composable
private fun CardTranslationRow(
    translation: CardTranslation,
    card: PaperCardSidecar.SidecarCard,
    language: TranslationTargetLanguage,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                Strings.get("ai.cards.translate.toggle", language.displayName()),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Remembered so the Switch receives the same callback across recompositions until the
            // translation, card or language changes.
            val onToggle = remember(translation, card, language) {
                translationToggle(translation, card, language)
            }
            // The switch reflects translation.shown. Toggling it hands the new state to
            // CardTranslation.toggle.
            Switch(checked = translation.shown, onCheckedChange = onToggle)
        }
        // The busy row takes precedence, so a failure message only appears once work has stopped
        // and the translation is switched on.
        if (translation.busy) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                Note(Strings.get("ai.cards.translate.busy"))
            }
        } else if (translation.failed && translation.shown) {
            // Provider-specific message when one is known, generic failure otherwise.
            Note(
                Strings.get(
                    translation.providerFailure?.let { OwnKeyMessages.key(it) }
                        ?: "ai.cards.translate.failed"
                )
            )
        }
        // The footer depends only on shown, so it also appears while a translation is still busy.
        if (translation.shown) {
            Note(Strings.get("ai.cards.translate.footer"))
        }
    }
}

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
  // Remaking passes the existing card to makePaperCard. The lambda is remembered per state and
  // card.
  val remake: () -> Unit = remember(state, card) { { state.makePaperCard(card) } }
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
    // Making a first card calls makePaperCard without a card.
    val make: () -> Unit = remember(state) { { state.makePaperCard() } }
    MakeCard(maker = maker, label = "ai.cards.view.make", explain = true, onMake = make)
    // Uses the same unshared note that the card branch shows after a loaded card.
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
  aiLabel: TranslationAILabel?,
  unshared: Boolean,
  maker: PaperCardMaker,
) {
  // The title is added even when there is no paper or nothing has loaded yet.
  item { PaperCardTitleItem(state) }

  val card = loaded?.card
  val onDeviceOffered = DesktopOnDeviceAI.isOffered()
  if (paper != null) {
    when {
      // Nothing more to show until the card state has loaded.
      loaded == null -> Unit

      // The translation row comes first, and only when the card can be translated into a known
      // language. It is followed by the fields, the unshared note and, if offered, the remake
      // action.
      card != null -> {
        if (translatable && language != null) {
          item(key = "translation") { CardTranslationItem(translation, card, language) }
        }
        cardItems(card, labels, state, translation, aiLabel)
        if (unshared) item { Note(Strings["ai.cards.view.unshared"]) }
        // hasCard is passed as true here because this branch only runs with a loaded card.
        if (PaperCardAvailability.offersRemake(true, onDeviceOffered, paper.canRead)) {
          item { RemakeCardItem(maker, state, card) }
        }
      }

      // Reached only when loading finished without a card, so hasCard is false.
      PaperCardAvailability.offersMake(false, onDeviceOffered, paper.canRead) -> {
        item { MakeCardItem(maker, state, unshared) }
      }

      else -> item { Note(Strings["ai.cards.view.cantRead"]) }
    }
  }
}

// Draws one field of a paper card as a list item: its label, its sentences,
// any shown translations with their AI label, and the page links of each sentence.
@Composable
private fun LazyItemScope.CardField(
    labels: PaperCardLabels,
    field: PaperCardField,
    card: PaperCard,
    translation: CardTranslation,
    aiLabel: TranslationAILabel?,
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
        // A field with no sentences shows a dash instead of being left blank.
        val sentences = card.sentences(field)
        if (sentences.isEmpty()) {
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
                    // Translations are looked up by the sentence's source text. Identical
                    // sentences therefore share one translation, and a sentence with no entry
                    // shows nothing extra.
                    translation.translations[sentence.text]?.let { target ->
                        LabelledCopies(aiLabel) {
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
                // The pages cited by each sentence are rendered as page links beneath it. The row
                // is left out when there are none.
                val pages = PaperCardExport.pages(sentence, card)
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
 * The key comes from the passage number, for example number 4 gives "passage-4".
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
            Icon(
                Icons.Outlined.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.padding(top = 2.dp).size(14.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // Own-key models use their own provenance text. Both variants take the model ID and
            // the localized date.
            val provenance = if (AIOrigin.isOwnKey(sidecar.modelID)) {
                "ai.cards.view.provenanceOwnKey"
            } else {
                "ai.cards.view.provenance"
            }
            Note(Strings.get(provenance, sidecar.modelID, date), Modifier.padding(start = 6.dp))
        }
        // The dropped count is shown only when it is positive.
        if (sidecar.dropped > 0) {
            Note(Strings.get("ai.cards.dropped", sidecar.dropped.toString()))
        }
    }
}

/**
 * Builds a semantics block that sets only the content description to the given text.
 */
private fun pageLinkSemantics(description: String): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = description
}

/**
 * Button content made of a sparkle icon followed by the localized label for the given key.
 */
private fun makeCardContent(label: String): @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.AutoAwesome, contentDescription = null, modifier = Modifier.size(16.dp))
    Text(Strings.get(label), modifier = Modifier.padding(start = 6.dp))
}

/**
 * Adapts the Switch's Boolean callback to CardTranslation.toggle. It passes the new checked state
 * along with the card and the target language.
 */
private fun translationToggle(
    translation: CardTranslation,
    card: PaperCardSidecar.SidecarCard,
    language: TranslationTargetLanguage,
): (Boolean) -> Unit = {
    translation.toggle(it, card, language)
}

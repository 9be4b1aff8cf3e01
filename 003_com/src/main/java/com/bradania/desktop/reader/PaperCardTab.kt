package com.bradania.desktop.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.bradania.desktop.ai.DesktopOnDeviceAI
import com.bradania.desktop.ai.DesktopPaperCards
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ai.PaperCardAvailability
import com.bradania.mendeley.ai.PaperCardLocalStore
import com.bradania.mendeley.ai.PaperCardSidecar
import com.bradania.mendeley.billing.Paywall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    // The state starts at null and is kept across key changes; Loaded wraps the result, so
    // "loaded, no card" (Loaded with a null card) differs from "not loaded yet" (null).
    val card by produceState<Loaded?>(null, revision, wanted, store) {
        // When the card isn't wanted or there is no paper, nothing loads and the value is left as
        // it was.
        if (!wanted || paper == null) return@produceState
        value = Loaded(
            if (store != null) {
                // The store is read off the main thread, on the IO dispatcher.
                withContext(Dispatchers.IO) { loadCard(store, paper) }
            } else {
                // With no ink document the result is Loaded(null), which counts as no card.
                session.ink.doc?.let { withContext(Dispatchers.Default) { loadCardFromDoc(it) } }
            },
        )
    }
    return card
}

@Composable
fun rememberCardTabShown(state: ReaderState): Boolean {
    val paper = state.paperCardPaper ?: return false
    val offered = DesktopOnDeviceAI.isOffered
    val canMake = remember(paper) { paper.canRead }
    // The card is only read when the tab isn't already offered for making one.
    val mustCheckCard = !PaperCardAvailability.offersMake(false, offered, canMake)
    val card = rememberCard(state, paper, wanted = mustCheckCard)
    // A card not yet loaded, or not read at all, counts here as no card.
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

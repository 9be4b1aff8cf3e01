package com.bradania.desktop.reader

import com.bradania.desktop.export.HandOffNotice
import com.bradania.desktop.reading.ReadingSurfaceModel
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.translation.TranslationTarget

/** Translates the quoted PDF selection; does nothing when there is no selection. */
fun translateSelection(state: ReaderState, via: Analytics.Via = Analytics.Via.BUTTON) {
    val text = quotedSelection(state)?.text ?: return
    translateSelectionText(state, text, via, Analytics.Surface.PDF)
}

/** Reflowed-surface twin of [translateSelection], read off the view's own selected quote. */
internal fun ReadingSurfaceModel.translateSelection(via: Analytics.Via = Analytics.Via.BUTTON) {
    val text = getSelectedQuote()?.text ?: return
    translateSelectionText(state, text, via, Analytics.Surface.READING)
}

/**
 * Translates [text] into the reading target language with the card translator and shows the
 * translation as the reader's hand-off notice. The translation paywall gates it as it gates the
 * card's; a failed translation shows the selection's failure text.
 */
private fun translateSelectionText(state: ReaderState, text: String, via: Analytics.Via, surface: Analytics.Surface) {
    if (text.isBlank()) return
    if (!Paywall.requirePaidSurface(Analytics.PaywallGate.TRANSLATION, freeSurface = Paywall.isFreeSurface(state.paper))) return
    val language = TranslationTarget.translating ?: TranslationTarget.current
    Analytics.featureUsed(Analytics.Feature.TRANSLATE, via, surface)
    state.handOff.run("reader.translateSelection", "reader.translateSelection.failed", alongside = true) {
        val translated = translateCardSentence(text.trim(), language)
        Analytics.translationRan(Analytics.TranslationSurface.SELECTION, translated.engine)
        HandOffNotice(translated.text)
    }
}

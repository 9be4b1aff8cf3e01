package com.bradania.mendeley.translation

import com.bradania.mendeley.translation.ReadingTranslationSession.Outcome
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

/**
 * Translates one unit with the user's own key and sends the unit and its
 * outcome to [landed], where the result is written to the state.
 */
internal suspend fun ReadingTranslationSession.ownKeyPassTranslate(
    unit: ReadingTranslationUnit,
    localEngine: suspend () -> ReadingTranslationEngine?,
    restsHostWhenDown: Boolean,
    route: TranslationTarget.Route,
    source: String,
    terms: String,
    fallbackTurn: Mutex,
    landed: Channel<
        Pair<ReadingTranslationUnit, Outcome>> ,
) {
    // The literal true is passed in the own-key position, so every unit here is translated with
    // the user's key; fallbackTurn is shared with the glossary step.
    val outcome = translateUnit(
        unit, localEngine, restsHostWhenDown, route, source,
        true, terms, fallbackTurn,
    )
    // The outcome is only sent, never written here, so state changes happen in one place, under
    // engineLock in ownKeyPassLanded.
    landed.send(unit to outcome)
}

package com.bradania.mendeley.translation

import com.bradania.mendeley.translation.ReadingTranslationSession.Lease
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex

/** Runs the glossary step for the pass; true if a glossary was made. */
internal suspend fun ReadingTranslationSession.glossaryJob(
    lease: Lease,
    context: CoroutineContext,
    documentKey: String,
    overview: String,
    localEngine: suspend () -> ReadingTranslationEngine?,
    restsHostWhenDown: Boolean,
    fallbackTurn: Mutex,
): Boolean {
    // A false result reaches ownKeyPassGlossaryDone and stops the pass, so a failed glossary ends
    // translation rather than running without one.
    return glossaryStep(
        lease, context, documentKey, overview,
        localEngine, restsHostWhenDown, fallbackTurn,
    )
}

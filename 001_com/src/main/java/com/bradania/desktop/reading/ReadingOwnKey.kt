package com.bradania.desktop.reading

import com.bradania.desktop.ai.followOwnKey
import com.bradania.desktop.reader.ReaderState

/** Delegates to the shared own-key handling in the ai package for this
 *  document's translation session. */
private suspend fun followReadingOwnKey(
    model: ReadingSurfaceModel,
    state: ReaderState,
) {
    // The overview is passed as a function reference, so the shared handler reads the current
    // overview whenever it needs one.
    followOwnKey(
        session = model.translationSession,
        documentId = state.paper.documentId,
        overview = model::translationOverview,
    )
}

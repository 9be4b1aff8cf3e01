package com.bradania.desktop.reading

import com.bradania.desktop.ai.followOwnKey
import com.bradania.desktop.reader.ReaderState

/** Follows own-key translation for the paper, reading the overview from the model. */
private suspend fun followTranslationOverview(model: ReadingSurfaceModel, state: ReaderState) {
    // Passes the overview as a function reference, so each read sees the model's current overview.
    com.bradania.desktop.ai.followOwnKey(model.translationSession, state.paper.documentId, model::translationOverview)
}

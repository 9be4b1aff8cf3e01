/*
 * Runs followOwnKey with the model's translation session, the paper's document id and the model's
 * translation overview function.
 */
package com.bradania.desktop.reading

import com.bradania.desktop.ai.followOwnKey
import com.bradania.desktop.reader.ReaderState

class TranslationFollower(
    private val model: ReadingSurfaceModel,
    private val state: ReaderState,
) {
    suspend fun follow(): Unit =
        followOwnKey(model.translationSession, state.paper.documentId, model::translationOverview)
}

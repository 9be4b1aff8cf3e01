package com.bradania.desktop.reader

import com.bradania.desktop.ai.followOwnKey

/**
 * Follows the own AI key for the open document, reading [lastOverview] as the
 * overview context whenever it is needed.
 */
internal suspend fun ReaderTranslationPaint.followKey() {
    // The lambda reads lastOverview on each call, never a copy taken here.
    followOwnKey(session, state.paper.documentId) { lastOverview }
}

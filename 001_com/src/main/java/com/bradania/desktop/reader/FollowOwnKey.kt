/*
 * Forwards session, document id and a lazily read lastOverview to the ai helper.
 */
package com.bradania.desktop.reader

internal suspend fun ReaderTranslationPaint.followOwnKey() =
    com.bradania.desktop.ai.followOwnKey(session, state.paper.documentId) { lastOverview }

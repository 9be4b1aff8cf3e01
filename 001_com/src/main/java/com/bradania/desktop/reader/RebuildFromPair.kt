/*
 * Unpacks a texts and cut pair and rebuilds with the tree and both halves.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.translation.OverlayAst

internal suspend fun ReaderTranslationPaint.rebuildFromPair(
    parsedAst: OverlayAst,
    pair: Pair<Map<String, String>, Set<String>>,
) = rebuild(parsedAst, pair.first, pair.second)

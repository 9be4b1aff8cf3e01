package com.bradania.desktop.reading

import androidx.compose.foundation.lazy.LazyListState

/** Reveals the single character at [offset] in block [block]. */
internal suspend fun LazyListState.revealSearchHit(
    block: Int,
    offset: Int,
    geometry: ReadingColumnGeometry,
    model: ReadingSurfaceModel,
) = revealHit(
    ReadingSearchHit(block, offset, offset + 1),
    this,
    geometry,
) { model.container }

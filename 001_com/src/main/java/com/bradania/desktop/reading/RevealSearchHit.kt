package com.bradania.desktop.reading

import androidx.compose.foundation.lazy.LazyListState

/** Scrolls a one-position search hit at [at] in item [index] into view. */
private suspend fun revealSearchHit(
    index: Int,
    at: Int,
    listState: LazyListState,
    geometry: ReadingColumnGeometry?,
    model: ReadingSurfaceModel,
) {
    // The hit spans exactly one position, so its end is at + 1; for example, at = 4 gives the
    // range 4..5.
    revealHit(
        ReadingSearchHit(index, at, at + 1),
        listState,
        geometry,
    ) { model.container }
}

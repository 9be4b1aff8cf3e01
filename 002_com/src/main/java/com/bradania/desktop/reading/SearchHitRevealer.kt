/*
 * Reveals a one-character search hit, spanning at to at + 1 in the item at index, through
 * revealHit.
 */
package com.bradania.desktop.reading

import androidx.compose.foundation.lazy.LazyListState

class SearchHitRevealer(
    private val index: Int,
    private val at: Int,
    private val listState: LazyListState,
    private val geometry: ReadingColumnGeometry,
    private val model: ReadingSurfaceModel,
) {
    /**
     * The container is passed as a lambda, so model.container is read when revealHit calls it.
     */
    suspend fun reveal() = revealHit(
        hit = ReadingSearchHit(index, at, at + 1),
        listState = listState,
        geometry = geometry,
        container = { model.container },
    )
}

/*
 * Runs the sticky drag's edge scrolling on the list until it returns.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollStickyDragAtEdges(drag: StickyDrag, list: LazyListState) = drag.scrollAtEdges(list)

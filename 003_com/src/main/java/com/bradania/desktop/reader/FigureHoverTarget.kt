package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Rect

/** What the hover card shows: a mention plus where its marker sits in viewport coordinates. */
data class FigureHoverTarget(
    val pageIndex: Int,
    val mention: FigureMention,
    /** The marker's bounds in the viewport. */
    val anchor: Rect,
)

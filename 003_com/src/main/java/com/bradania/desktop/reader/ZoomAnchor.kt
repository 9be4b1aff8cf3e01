package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Offset

/** A zoom change in progress: the page, the relative position along the main
 *  and cross axes, and the pointer offset the zoom is anchored at. */
internal data class ZoomAnchor(
    val pageIndex: Int,
    val fractionMain: Float,
    val fractionCross: Float,
    val pointer: Offset,
)

package com.bradania.desktop.companion

import androidx.compose.ui.geometry.Rect

/** Registry of outline rects for drag hit-testing (plain maps, NOT snapshot state). */
class OutlineProbe {
    /**
     * Plain maps: writing rects during layout triggers no recomposition, and readers see only the
     * latest values.
     */
    val handles = HashMap<String, Rect>()   // drag-handle rects
    val headers = HashMap<String, Rect>()   // section header rects
    val cards = HashMap<String, Rect>()     // card rects
    var list: Rect? = null
    var drag: OutlineDrag? = null
}

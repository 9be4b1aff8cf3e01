package com.bradania.desktop.reader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

// Helpers of the zoomable view's gestures. The content is scaled by the zoom about the centre of
// a box of [size] and then moved by the pan offset.

/** [offset] kept within what the zoomed content can pan: no edge comes inside the box. */
internal fun clamp(size: IntSize, offset: Offset, zoom: Float): Offset {
    val maxX = size.width * (zoom - 1f).coerceAtLeast(0f) / 2f
    val maxY = size.height * (zoom - 1f).coerceAtLeast(0f) / 2f
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/** Zooms to [target], keeping the content point under [at] where it is on screen. */
internal fun zoomAround(offset: MutableState<Offset>, zoom: MutableFloatState, size: IntSize, target: Float, at: Offset) {
    val center = Offset(size.width / 2f, size.height / 2f)
    // The tapped point's distance from the centre, before the pan, in content units at zoom 1.
    val fromCenter = (at - center - offset.value) / zoom.floatValue
    offset.value = clamp(size, at - center - fromCenter * target, target)
    zoom.floatValue = target
}

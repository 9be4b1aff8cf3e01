package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import kotlin.math.max
import kotlin.math.min

// Containment in the page-space rect, widened on every side by a symmetric slop margin.
fun RectF.containsPagePoint(point: Offset, slop: Float = 0f): Boolean =
    point.x in (min(left, right) - slop)..(max(left, right) + slop) &&
        point.y in (min(top, bottom) - slop)..(max(top, bottom) + slop)

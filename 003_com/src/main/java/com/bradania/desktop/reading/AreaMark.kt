package com.bradania.desktop.reading

import androidx.compose.ui.geometry.Rect

/** A freehand area mark in the reading view, in one [colorArgb], covering [unit] in page-unit
 * coordinates. */
internal data class AreaMark(val id: String, val colorArgb: Int, val unit: Rect)

package com.bradania.mendeley.reading

import androidx.compose.ui.geometry.Offset

/**
 * A pen stroke resolved into the reader's page space.
 */
class ResolvedStroke(
    val id: String,
    val points: List<Offset>,
    val colorArgb: Int,
    val widthPx: Float,
)

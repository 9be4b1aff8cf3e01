package com.bradania.mendeley.ink

import androidx.compose.ui.geometry.Offset

/** One persisted stroke: its points plus the parallel time/pressure lists. */
data class StoredStroke(
    val id: String,
    val colorArgb: Int,
    val width: Float,
    val points: List<Offset>,
    val times: List<Float>,
    val pressures: List<Float>,
)

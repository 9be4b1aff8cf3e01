package com.bradania.zotero.ink

import androidx.compose.ui.geometry.Offset

// --- Stored model ----------------------------------------------------------

/**
 * One stored stroke: its [points] with per-point [times] and [pressures].
 */
data class StoredStroke(
    val id: String,
    val colorArgb: Int,
    val width: Float,
    val points: List<Offset>,
    val times: List<Float>,
    val pressures: List<Float>,
)

package com.bradania.mendeley.core

import androidx.compose.runtime.internal.StabilityInferred

/**
 * A font as reported by the core: its name, its extents above and below the
 * baseline, and whether it is fixed-pitch.
 */
@StabilityInferred(parameters = 1)
data class CoreFont(val name: String, val above: Double, val below: Double, val fixedPitch: Boolean)

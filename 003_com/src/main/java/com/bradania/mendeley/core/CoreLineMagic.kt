/*
 * Holds six fixed Int codes for the line entry points. The object has no state and no logic, so
 * each value matters only as the literal that callers hand on.
 */
package com.bradania.mendeley.core

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Magic values used by the line entry points.
 */
@StabilityInferred(parameters = 1)
object CoreLineMagic {
    /**
     * These are plain Int constants; renumbering one changes what callers pass to the core.
     */
    const val BANDS = 826428498
    const val SPACING = 827542610
    const val ASSEMBLED = 826362962
    const val UNITS_RANGE = 827739218
    const val PIECES = 827346002
    const val ROWS = 826887250
}

package com.bradania.desktop.reader

/**
 * Handle for a stroke drawn on a surface. `identityJson` is set for reading-column ink and null
 * for ink drawn elsewhere.
 */
class DrawnInk(
    val id: String,
    val identityJson: String? = null,
)

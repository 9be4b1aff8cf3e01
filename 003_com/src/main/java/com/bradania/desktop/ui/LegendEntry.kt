/*
 * Holds one legend item's icon, label key and tint, with an optional key action, detail key and
 * glyph.
 */
package com.bradania.desktop.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.bradania.desktop.keys.KeyAction

class LegendEntry(
    val icon: ImageVector,
    val labelKey: String,
    val action: KeyAction? = null,
    val detailKey: String? = null,
    val tint: LegendTint = LegendTint.PLAIN,
    val glyph: String? = null,
)

/*
 * Gives the UI a small fixed set of colours, icons and spacing steps. The colours are composable
 * getters, so each read follows the MaterialTheme in effect where it is read. The icons and
 * spacing are plain values. The leaf and primary getters return the same scheme colour.
 */
package com.bradania.desktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ChromeReaderMode
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The theme's colours by role, read from the current [BradaniaTheme] scheme (light, dark, e-ink). */
object BradaniaColors {
    /**
     * Being composable getters, these must be read during composition and change with the scheme
     * in effect there.
     */
    val primary: Color @Composable get() = MaterialTheme.colorScheme.primary
    val onSurface: Color @Composable get() = MaterialTheme.colorScheme.onSurface

    /** Secondary text and icons. */
    val onSurfaceMuted: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

    /** The brand teal behind small round controls. */
    val leaf: Color @Composable get() = MaterialTheme.colorScheme.primary
}

/** The icons the workspace draws. */
object BradaniaIcons {
    val Close: ImageVector get() = Icons.Filled.Close
    val DragIndicator: ImageVector get() = Icons.Filled.DragIndicator
    val ReadMode: ImageVector get() = Icons.AutoMirrored.Outlined.ChromeReaderMode
}

/** The spacing steps. */
object BradaniaSpacing {
    /**
     * Each step doubles the one before: 4, 8, 16 and 32 dp.
     */
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 16.dp
    val xl: Dp = 32.dp
}

/*
 * Provides the Library panel's chrome: a toggle button whose glyph, tint and label follow the open
 * flag, and a resize strip that writes the panel width into AppPrefs. The button only reports
 * clicks through onToggle, so the caller owns the open state. The strip accumulates drag deltas in
 * dp and clamps each written width with LibraryPanelState.clampWidth against the latest available
 * space. It updates the preference in memory on every drag frame and persists it once on release.
 * Both glyphs are built lazily from one vector recipe that differs only in the shaded strip.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.ui.help.IconTip
import com.bradania.zotero.ui.AppPrefs

import java.awt.Cursor

/**
 * The app-wide Library shortcut label, "Cmd+B" on macOS and "Ctrl+B" elsewhere.
 */
internal val toggleLibraryKeys: String
    get() = (if (DesktopPlatform.os == DesktopPlatform.Os.MACOS) "Cmd" else "Ctrl") + "+B"

/** The "panel open" glyph — the rectangle with the left sidebar strip shaded. */
internal val SidebarShown: ImageVector by lazy { sidebarIcon("SidebarShown", filled = true) }

/** The "panel closed" glyph — the rectangle outline and divider, no shaded strip. */
private val SidebarHidden: ImageVector by lazy { sidebarIcon("SidebarHidden", filled = false) }

/**
 * The icon button that shows/hides the Library panel.
 *
 * A bare [IconButton] with a **tinted** icon and **no container fill** (it turns primary while
 * the panel is revealed). Wrapped in a tooltip naming the action and its shortcut; the label is
 * also the icon's content description.
 */
@Composable
internal fun LibraryToggleButton(
    open: Boolean,
    onToggle: () -> Unit,
) {
    // One key, two labels: the tooltip names the exit as well as the entry.
    val label = Strings.get(if (open) "library.panel.hide" else "library.panel.show")
    // Takes the key action and not the literal text, so the tooltip can show the shortcut itself.
    // toggleLibraryKeys gives the same combination as a string.
    IconTip(label, action = KeyAction.TOGGLE_LIBRARY) {
        // onToggle is passed straight through, and the button keeps no state of its own. It
        // changes look only when the caller recomposes it with a new open value.
        IconButton(onClick = onToggle) {
            // The glyph, the tint and the label all switch on the same open flag, so the three
            // always agree.
            Icon(
                imageVector = if (open) SidebarShown else SidebarHidden,
                contentDescription = label,
                // Primary while the panel is revealed, otherwise the resting on-surface variant.
                tint =
                    if (open) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The drag strip on the Library panel's edge that resizes it.
 *
 * Dragging updates the width live ([AppPrefs.updateLibraryPanelWidth] without persisting);
 * releasing persists the clamped width. It is a thin seam with a resize cursor and a divider,
 * so the panel stays quiet at rest.
 */
@Composable
internal fun LibraryResizeHandle(
    width: Float,
    available: Float,
    modifier: Modifier = Modifier,
) {
    // Horizontal pixels arrive in physical px; the width is in dp, so fold in the display density.
    // Under RTL the horizontal delta's sign flips to keep "drag widens it" true on both hands.
    val density = LocalDensity.current.density
    // Mirrors the delta under RTL, where the panel's free edge sits on the other side. Dragging
    // away from the panel then widens it either way.
    val sign = if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1f else 1f
    // The drag callbacks outlive a single composition, so they read the latest available width
    // through this state.
    val currentAvailable = rememberUpdatedState(available)
    // Seeded with the width at composition and reset to the current width at each drag start, so a
    // drag builds on the panel's actual width and not on a value left over from an earlier drag.
    var dragged by remember { mutableFloatStateOf(width) }
    // Example on a density-2.0 display: with a width of 280 dp, a 40 px drag to the right adds 20
    // and makes dragged 300 under LTR, while the same drag gives 260 under RTL. The clamped value
    // is what the preference receives, but dragged keeps the raw 300. A drag back past the limit
    // is therefore measured from 300, not from the clamped width, until the next drag start
    // reseeds it.
    val dragState =
        rememberDraggableState { dx ->
            // Accumulate the raw drag position and clamp only the value that is written out.
            dragged = dragged + sign * dx / density
            // persist = false keeps each drag frame to an in-memory update. Storing happens once,
            // in onDragStopped.
            AppPrefs.updateLibraryPanelWidth(
                LibraryPanelState.clampWidth(dragged, currentAvailable.value),
                persist = false,
            )
        }
    // The panel's own width is taken from the preference, not from dragged. A frame therefore
    // shows only a width that clampWidth accepted.
    Box(
        // A 6 dp grab strip with a resize cursor on hover and a divider along its start edge.
        modifier =
            modifier
                .width(6.dp)
                .fillMaxHeight()
                .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
                .draggable(
                    state = dragState,
                    orientation = Orientation.Horizontal,
                    onDragStarted = { dragged = width },
                    onDragStopped = {
                        // Persist the settled, clamped width.
                        AppPrefs.updateLibraryPanelWidth(
                            LibraryPanelState.clampWidth(dragged, currentAvailable.value),
                            persist = true,
                        )
                    },
                ),
        contentAlignment = Alignment.TopStart,
    ) {
        // CenterStart puts the divider on the strip's leading edge, next to the panel, and the
        // rest of the 6 dp stays as an invisible grab margin.
        VerticalDivider(modifier = Modifier.align(Alignment.CenterStart))
    }
}

/**
 * The sidebar glyph: a rectangle split by a vertical divider at x = 10, stroked in black. When
 * [filled], the left strip is also shaded. Built with Compose's [ImageVector.Builder].
 */
private fun sidebarIcon(
    name: String,
    filled: Boolean,
): ImageVector {
    // autoMirror on the vector itself, so the glyph flips under RTL.
    val builder = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f, autoMirror = true)
    // The strip spans x 4 to 10 and y 5 to 19, which matches the outline's left edge and divider.
    // At 0.35 alpha it reads as shaded, not solid.
    if (filled) {
        // The shaded left strip, emitted first so the outline (below) draws over its edge.
        builder.addPath(
            pathData =
                PathData {
                    // Coordinates are in the 24 by 24 viewport given to the builder, so one unit
                    // is one dp at the 24 dp size. The strip is a closed rectangle traced from its
                    // top-left corner.
                    moveTo(4f, 5f)
                    lineTo(10f, 5f)
                    lineTo(10f, 19f)
                    lineTo(4f, 19f)
                    close()
                },
            fill = SolidColor(Color.Black),
            fillAlpha = 0.35f,
        )
    }
    // The outlined frame split by the divider — always present, so the glyph reads in both states.
    builder.addPath(
        pathData =
            PathData {
                // Both subpaths go in one path so the frame and the divider take the same stroke
                // width and round joins. The divider is an open subpath with no fill.
                moveTo(4f, 5f); lineTo(20f, 5f); lineTo(20f, 19f); lineTo(4f, 19f); close() // the panel rectangle
                // The second moveTo starts a new subpath with no connecting segment, so the
                // divider is not joined to the frame's last corner.
                moveTo(10f, 5f); lineTo(10f, 19f) // the strip divider, top to bottom
            },
        fill = null,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.8f,
        strokeLineJoin = StrokeJoin.Round,
    )
    // Black is only a placeholder. The Icon tint replaces it, so the open state turns primary and
    // the closed state onSurfaceVariant.
    return builder.build()
}

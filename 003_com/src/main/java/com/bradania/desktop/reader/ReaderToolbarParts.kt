/*
 * Building blocks for the reader toolbar: icon helpers at a fixed 18 dp, a flat text button with a
 * compact variant, a one-line row layout that drops whatever doesn't fit, and the zoom and page
 * navigation clusters. The clusters read ReaderState directly and act through its methods, such as
 * goToPage and zoomBy, so the toolbar keeps no copy of page or zoom. Go-to-page popup state either
 * comes from the caller (PageNavCluster) or is held locally by GoToPageHost. In both cases it
 * reaches the shared PAGE toolbar item as a GoToPage.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.BorderColor
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.AutoFixNormal
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.HighlightAlt
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material.icons.outlined.ZoomOut
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.ui.help.IconTip
import kotlin.math.roundToInt

/** Size of the icons drawn inside the toolbar's buttons. */
internal val IconSize = 18.dp

/** The reader's viewer modes, as the mode switch offers them. */
typealias ViewerMode = ReaderState.Mode

/** The mode the reader shows; setting it goes through [ReaderState.toggleMode], so its paywall holds. */
internal var ReaderState.viewerMode: ViewerMode
    get() = mode
    set(value) {
        // Assigning the mode already in use makes no call, so a repeated set cannot toggle away
        // from it.
        if (mode != value) toggleMode()
    }

/** Icons the reader toolbar draws by name. */
internal object ReaderIcon {
    val Panel: ImageVector get() = Icons.Outlined.VerticalSplit
}

/** Toolbar icons drawn at the toolbar's metric size by [ButtonMetricIcon]. */
internal enum class MetricIcon(val vector: ImageVector) {
    Grid2x2(Icons.Outlined.GridView),
    Close(Icons.Outlined.Close),
}

/** A [MetricIcon] at the toolbar's icon size, in the button's content colour. */
@Composable
internal fun ButtonMetricIcon(icon: MetricIcon, contentDescription: String?) {
    // No tint is given, so the icon takes the enclosing button's content colour from
    // LocalContentColor.
    Icon(icon.vector, contentDescription = contentDescription, modifier = Modifier.size(IconSize))
}

@Composable
internal fun PageIcon() = Icon(Icons.Outlined.Description, contentDescription = null, modifier = Modifier.size(IconSize))

@Composable
internal fun BoxSelectIcon() = Icon(Icons.Outlined.HighlightAlt, contentDescription = null, modifier = Modifier.size(IconSize))

@Composable
internal fun HighlighterIcon() = Icon(Icons.Outlined.BorderColor, contentDescription = null, modifier = Modifier.size(IconSize))

@Composable
internal fun PenToolIcon() = Icon(Icons.Outlined.Draw, contentDescription = null, modifier = Modifier.size(IconSize))

@Composable
internal fun EraserIcon() = Icon(Icons.Outlined.AutoFixNormal, contentDescription = null, modifier = Modifier.size(IconSize))

@Composable
internal fun SearchIcon() = Icon(Icons.Outlined.Search, contentDescription = null, modifier = Modifier.size(IconSize))

/**
 * A borderless toolbar button. [accent] draws its content in the primary colour (the
 * button's feature is on); [compact] trims the padding so it fits a dense row.
 */
@Composable
internal fun FlatButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    accent: Boolean = false,
    compact: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Compact, the toolbar's 36dp button metric stands in for Material's 58dp width and 48dp touch target.
    val touchTarget = if (compact) 0.dp else LocalMinimumInteractiveComponentSize.current
    // The smaller minimum size is provided only around this button, so other components keep the
    // default touch target.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides touchTarget) {
        TextButton(
            onClick = onClick,
            modifier = if (compact) modifier.widthIn(min = 36.dp) else modifier,
            enabled = enabled,
            contentPadding = if (compact) PaddingValues(horizontal = 4.dp) else ButtonDefaults.TextButtonContentPadding,
            colors = ButtonDefaults.textButtonColors(
                contentColor = if (accent) MaterialTheme.colorScheme.primary else SidebarText,
            ),
            content = content,
        )
    }
}

/**
 * A row of toolbar controls, centred; [fill] lets it take the row's whole width. It keeps one
 * line: the controls from the first that doesn't fit on are left out whole rather than cut or
 * drawn over one another.
 */
@Composable
internal fun ToolSection(fill: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Layout(content, if (fill) modifier.fillMaxWidth() else modifier) { measurables, constraints ->
        var end = 0
        // Each child is measured with unbounded constraints, at its natural width, and takeWhile
        // stops at the first that would pass maxWidth. For example, children 40, 50 and 60 px wide
        // in 120 px: 40 fits (end 40), 50 fits (end 90), and 60 would make 150, so it and every
        // later child are never placed.
        val shown = measurables.map { it.measure(Constraints()) }
            .takeWhile { end + it.width <= constraints.maxWidth && run { end += it.width; true } }
        // With fill, minWidth equals maxWidth, so the width is the whole row and the slack turns
        // into the centring offset.
        val width = maxOf(end, constraints.minWidth)
        val height = maxOf(shown.maxOfOrNull { it.height } ?: 0, constraints.minHeight)
        layout(width, height) {
            // x starts at half the slack: with width 200 and end 90, the first control sits at 55.
            var x = (width - end) / 2
            // Each control is centred vertically within the tallest one's height.
            shown.forEach { it.place(x, (height - it.height) / 2); x += it.width }
        }
    }
}

/** A short vertical rule between toolbar clusters. */
@Composable
internal fun LabelledDivider() {
    VerticalDivider(Modifier.height(20.dp).padding(horizontal = 4.dp))
}

/** Zoom out, the zoom percentage (hidden when [compact]), zoom in. */
@Composable
internal fun ZoomCluster(state: ReaderState, compact: Boolean) {
    IconTip(Strings.get("reader.zoom.out"), KeyAction.ZOOM_OUT) {
        // Zooming out divides by the same ZOOM_STEP that zooming in multiplies by, so one step out
        // and one step in return to the starting zoom.
        FlatButton(onClick = { zoomBy(state, 1f / ZOOM_STEP) }, compact = true, modifier = ToolButtonSize) {
            Icon(Icons.Outlined.ZoomOut, contentDescription = Strings.get("reader.zoom.out"), modifier = Modifier.size(IconSize))
        }
    }
    if (!compact) {
        // Without an explicit zoom the page fits the pane, and the fit label shows.
        val label = state.zoom?.let { "${(it * 100).roundToInt()}%" } ?: Strings.get("reader.zoom.fit")
        Text(label, fontSize = 12.sp, maxLines = 1, color = SidebarText)
    }
    IconTip(Strings.get("reader.zoom.in"), KeyAction.ZOOM_IN) {
        FlatButton(onClick = { zoomBy(state, ZOOM_STEP) }, compact = true, modifier = ToolButtonSize) {
            Icon(Icons.Outlined.ZoomIn, contentDescription = Strings.get("reader.zoom.in"), modifier = Modifier.size(IconSize))
        }
    }
}

/**
 * Previous page, the page label that opens the go-to-page popup ([onGoTo] / [goToOpen] /
 * [onGoToDismiss]), next page. When [compact] only the label shows.
 */
@Composable
internal fun PageNavCluster(
    state: ReaderState,
    onGoTo: () -> Unit,
    goToOpen: Boolean,
    onGoToDismiss: () -> Unit,
    compact: Boolean = false,
) {
    if (!compact) {
        FlatButton(
            onClick = { state.goToPage(state.currentPage - 1) },
            enabled = state.currentPage > 0,
            compact = true,
            modifier = ToolButtonSize,
        ) { Icon(Icons.Outlined.ChevronLeft, contentDescription = null, modifier = Modifier.size(IconSize)) }
    }
    // The label shows even when compact, so the go-to-page popup stays reachable.
    GoToPageButton(state, GoToPage(goToOpen, onGoTo, onGoToDismiss))
    if (!compact) {
        FlatButton(
            onClick = { state.goToPage(state.currentPage + 1) },
            enabled = state.currentPage < state.pageCount - 1,
            compact = true,
            modifier = ToolButtonSize,
        ) { Icon(Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(IconSize)) }
    }
}

@Composable
private fun GoToPageButton(state: ReaderState, goTo: GoToPage) {
    // Reuses the PAGE toolbar item, with the popup state supplied by the caller.
    ToolbarItemButton(ToolbarItem.PAGE, state, goTo)
}

@Composable
internal fun ZoomOutIcon() = Icon(Icons.Outlined.ZoomOut, contentDescription = Strings.get("reader.zoom.out"), modifier = Modifier.size(IconSize))

@Composable
internal fun ZoomInIcon() = Icon(Icons.Outlined.ZoomIn, contentDescription = Strings.get("reader.zoom.in"), modifier = Modifier.size(IconSize))

@Composable
internal fun UndoIcon() = Icon(Icons.AutoMirrored.Outlined.Undo, contentDescription = Strings.get("reader.undo"), modifier = Modifier.size(IconSize))

@Composable
internal fun RedoIcon() = Icon(Icons.AutoMirrored.Outlined.Redo, contentDescription = Strings.get("reader.redo"), modifier = Modifier.size(IconSize))

@Composable
internal fun paneChromeCloseIcon() = ButtonMetricIcon(MetricIcon.Close, contentDescription = Strings.get("common.close"))

@Composable
internal fun moreIcon() = Icon(Icons.Outlined.MoreHoriz, contentDescription = Strings.get("reader.toolbar.more"))

@Composable
internal fun moreToolsCustomizeText() = Text(Strings.get("reader.toolbar.customize"))

@Composable
internal fun moreToolsCustomizeIcon() = Icon(Icons.Outlined.Tune, contentDescription = null)

/**
 * Holds whether the go-to-page popup is open and hands [content] the [GoToPage] that opens and
 * dismisses it; the popup sits in the same box as the content, so it anchors to it.
 */
@Composable
internal fun GoToPageHost(state: ReaderState, content: @Composable (GoToPage) -> Unit) {
    // The open flag is local to this host, so each host drives its own popup.
    var open by remember { mutableStateOf(false) }
    Box {
        content(GoToPage(open, onOpen = { open = true }, onDismiss = { open = false }))
        // Dismissing the popup clears the same flag that the GoToPage dismiss clears.
        if (open) GoToPagePopup(state) { open = false }
    }
}

package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.ZoomOut
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.observability.Analytics

// Upper bound for the width of the "more tools" overflow body.
private val MORE_TOOLS_MAX_WIDTH = 520.dp

/**
 * Body of the "more tools" dropdown: the wrapping row of overflow items, a divider, then the
 * margin-comments and translation-export entries and the customise-toolbar entry.
 */
@Composable
private fun ColumnScope.MoreToolsDropdownContent(
    items: List<ToolbarItem>,
    state: ReaderState,
    translationExportOffered: Boolean,
    goTo: GoToPage?,
    open: MutableState<Boolean>,
    customize: MutableState<Boolean>,
) {
    // With no overflow items the padded flow row is left out entirely.
    if (items.isNotEmpty()) {
        // Wraps the overflow items into more rows when the width is capped.
        FlowRow(
            modifier =
                Modifier.widthIn(max = MORE_TOOLS_MAX_WIDTH)
                    .padding(horizontal = 8.dp)
                    .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } },
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            MoreToolsFlowContent(items, state, goTo)
        }
    }
    // The divider is shown only when there are overflow items, so it never sits above the fixed
    // entries with nothing before it.
    if (items.isNotEmpty()) {
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
    }
    // Both menu entries close the dropdown through the same open state when they are dismissed.
    MarginCommentsMenuItem(state, onDismiss = { setMoreToolsOpen(open, false) })
    TranslationExportMenuItem(
        state,
        translationExportOffered,
        onDismiss = { setMoreToolsOpen(open, false) },
    )
    // Closes the menu, marks the hint as used and opens the customise dialog.
    DropdownMenuItem(
        text = { Text(Strings.get("reader.more.menu.customize_toolbar")) },
        onClick = {
            setMoreToolsOpen(open, false)
            HintCenter.featureUsed(HintId.TOOLBAR_MORE)
            Analytics.featureUsed(
                Analytics.Feature.TOOLBAR_CUSTOMIZE_OPENED,
                via = Analytics.Via.MENU,
                surface = Analytics.Surface.PDF,
            )
            setMoreToolsCustomize(customize, true)
        },
        leadingIcon = { Icon(Icons.Outlined.Tune, contentDescription = null) },
    )
}

/** The customise dialog was dismissed: close it and give the keyboard focus back to the reader. */
private fun moreToolsCustomizeDismissed(state: ReaderState, customize: MutableState<Boolean>) {
    // The dialog flag is cleared before focus is requested, so the reader takes the keyboard focus
    // as the dialog goes away.
    setMoreToolsCustomize(customize, false)
    state.requestFocus()
}

/** The PDF / Reading segmented pair. */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.ModeSwitchButtons(state: ReaderState) {
    // A segment's click calls toggleMode only when the reader is not already in that segment's
    // mode. Clicking the selected segment therefore never flips the mode away. itemShape takes the
    // segment's index and the segment count (0 and 1 of 2), so only the outer corners of the pair
    // are rounded.
    SegmentedButton(
        selected = state.mode == ReaderState.Mode.PDF,
        onClick = { if (state.mode != ReaderState.Mode.PDF) state.toggleMode() },
        shape = SegmentedButtonDefaults.itemShape(0, 2),
        label = { Text(Strings.get("reader.toolbar.mode.pdf")) },
    )
    SegmentedButton(
        selected = state.mode == ReaderState.Mode.READING,
        onClick = { if (state.mode != ReaderState.Mode.READING) state.toggleMode() },
        shape = SegmentedButtonDefaults.itemShape(1, 2),
        label = { Text(Strings.get("reader.toolbar.mode.reading")) },
    )
}

private val ToolButtonSize = Modifier.size(32.dp)

@Composable
private fun ToolbarItemZoomOutButton(state: ReaderState) {
    // Each press multiplies the current zoom by about 0.87, so 100% becomes about 87% and a second
    // press about 76%.
    IconButton(
        onClick = { zoomBy(state, 0.86956525f) },
        modifier = ToolButtonSize,
    ) { Icon(Icons.Outlined.ZoomOut, Strings.get("reader.toolbar.zoom_out")) }
}

/** Label of the zoom button. */
@Composable
private fun RowScope.ToolbarItemLabel(state: ReaderState, fit: String) {
    // Zoom readout: the percentage when a zoom is set, otherwise the fit label.
    Text(
        text = state.zoom?.let { "${(it * 100).toInt()}%" } ?: Strings.get(fit),
        style = MaterialTheme.typography.labelMedium,
    )
}

package com.bradania.desktop.reader

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoFixOff
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.rounded.ZoomOut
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
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics

/**
 * The menu is laid out as the tool flow, a divider, the guide item when present, and the customize
 * item last. Choosing customize closes this menu before it opens the customize dialog, so the two
 * are not shown together.
 */
@Suppress("LongParameterList")
@Composable
private fun MoreToolsMenu(
    state: ReaderState,
    items: List<ToolbarItem>,
    goTo: GoToPage,
    openState: MutableState<Boolean>,
    customizeState: MutableState<Boolean>,
    scope: ColumnScope,
) =
    with(scope) {
        val contentModifier = Modifier
            .widthIn(max = MORE_TOOLS_MAX_WIDTH)
            .padding(horizontal = 8.dp)
            .pointerInput(Unit) {
                // Taps between the tools are consumed here.
                detectTapGestures { }
            }
        FlowRow(
            modifier = contentModifier,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            MoreToolsFlowContent(items = items, state = state, goTo = goTo, scope = this)
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        // The guide toggle is appended only while a guide session is open.
        state.readingGuide?.let { guide ->
            DropdownMenuItem(
                text = { Text(Strings.get("readingGuide.endSession")) },
                onClick = { guideMenuItemClicked(guide = guide, openState = openState) },
                leadingIcon = { Icon(Icons.Outlined.AutoFixOff, null) },
            )
        }
        // The customize row sits after both the tool items and the guide toggle.
        DropdownMenuItem(
            text = { Text(Strings.get("toolbar.customize")) },
            onClick = {
                setMoreToolsOpen(openState = openState, value = false)
                HintCenter.featureUsed(HintId.TOOLBAR_MORE)
                Analytics.featureUsed(
                    id = Analytics.Feature.TOOLBAR_CUSTOMIZE_OPENED,
                    via = Analytics.Via.MENU,
                    surface = Analytics.Surface.PDF,
                )
                setCustomizeOpen(customizeState = customizeState, value = true)
            },
            leadingIcon = { Icon(Icons.Outlined.Tune, null) },
        )
    }

/** Closes the customize dialog and returns focus to the reader. */
private fun closeCustomize(state: ReaderState, customizeState: MutableState<Boolean>) {
    // The dialog flag is cleared before focus is requested, so the reader asks for focus after the
    // dialog is closed.
    setCustomizeOpen(customizeState = customizeState, value = false)
    state.requestFocus()
}

/**
 * The PDF / Reading mode switch segments.
 */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.ModeSwitchItems(state: ReaderState) {
    val pdfSelected = state.mode == ReaderState.Mode.PDF
    // toggleMode runs only when this segment is not already selected, so clicking the selected
    // segment leaves the mode unchanged.
    SegmentedButton(
        selected = pdfSelected,
        onClick = { if (state.mode != ReaderState.Mode.PDF) state.toggleMode() },
        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
        label = { Text(Strings.get("reader.mode.pdf")) },
    )
    val readingSelected = state.mode == ReaderState.Mode.READING
    // This has the same guard as the PDF segment, so the two segments together never toggle back
    // to the mode already shown.
    SegmentedButton(
        selected = readingSelected,
        onClick = { if (state.mode != ReaderState.Mode.READING) state.toggleMode() },
        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
        label = { Text(Strings.get("reader.mode.reading")) },
    )
}

@Composable
private fun ZoomOutButton(state: ReaderState) {
    // Multiplying by this undoes one 1.15 step. For example, 100% becomes about 87%, and 87% ×
    // 1.15 is back near 100%.
    val minOut = { zoomBy(state, 0.86956525f) } // 1 / 1.15
    IconButton(onClick = minOut, modifier = ToolButtonSize) {
        Icon(
            Icons.Rounded.ZoomOut,
            Strings.get("btn.zoomOut"),
        )
    }
}

/**
 * The percentage is truncated, not rounded. A zoom of 1.25 shows "125%", and 0.86956525 shows
 * "86%".
 */
@Composable
private fun ZoomLabel(
    state: ReaderState,
    fit: String,
    textButtonScope: RowScope,
) = with(textButtonScope) {
    // Without a zoom level the fit label is shown.
    val label = state.zoom?.let { zoom -> "${(zoom * 100).toInt()}%" } ?: Strings.get(fit)
    Text(label, style = MaterialTheme.typography.labelMedium)
}

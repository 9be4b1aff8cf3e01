package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ViewSidebar
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.PaneChrome
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.ui.AppPrefs

@Composable
private fun sidePanelButton(
    onToggleSide: () -> Unit,
    sidePanel: Boolean,
) {
        IconButton(onToggleSide, modifier = ToolButtonSize) {
            // Mirror the icon when the sidebar section sits before the reader.
            val atStart = ReaderSectionOrder.beforeMain(
                AppPrefs.readerSectionOrder,
                ReaderSection.SIDEBAR,
            )
            Icon(
                Icons.AutoMirrored.Outlined.ViewSidebar,
                Strings.get("help.tip.sidePanel"),
                modifier = Modifier.graphicsLayer {
                    // Scaling by -1 flips the icon around its centre, so its bounds stay put.
                    // AutoMirrored already flips in right-to-left layouts, so there the two flips
                    // cancel out.
                    scaleX = if (atStart) -1f else 1f
                },
                tint = if (sidePanel) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
        }
}

@Composable
private fun paneChromeOpenButton(
    open: () -> Unit,
    label: String,
) {
        IconButton(onClick = open, modifier = ToolButtonSize) {
            Icon(Icons.Outlined.VerticalSplit, label)
        }
}

@Composable
private fun paneChromeCloseButton(chrome: PaneChrome) {
        IconButton(chrome.close, modifier = ToolButtonSize) {
            paneChromeCloseIcon()
        }
}

@Composable
private fun moreToolsButton(open: MutableState<Boolean>) {
        IconButton({ setMoreOpen(open, true) }, modifier = ToolButtonSize) {
            moreIcon()
        }
}

/** Hidden tools in wrapping rows, then a divider and the Customize item. */
@Composable
private fun ColumnScope.moreToolsMenu(
    items: List<ToolbarItem>,
    state: ReaderState,
    goTo: GoToPage,
    open: MutableState<Boolean>,
    customize: MutableState<Boolean>,
) {
        // Tool rows wrap instead of widening the menu.
        // The page item is left out of the menu.
        val toolRows = items.filter { it != ToolbarItem.PAGE }
        // The maximum width makes the buttons wrap onto new rows instead of widening the menu.
        FlowRow(
            Modifier
                .widthIn(max = MORE_TOOLS_MAX_WIDTH)
                .padding(horizontal = 8.dp)
                .pointerInput(Unit) {
                    // The loop only awaits events and never consumes them, so taps still reach the
                    // tool buttons. It ends only when the modifier leaves composition and its
                    // coroutine is cancelled.
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent()
                        }
                    }
                },
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // Only the filtered items are drawn, so the page item never appears here.
            for (item in toolRows) ToolbarItemButton(item, state, goTo)
        }
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        // The More menu is closed before the Customize sheet opens, so both are never shown at
        // once.
        DropdownMenuItem(
            text = {
                moreToolsCustomizeText()
            },
            onClick = {
                setMoreOpen(open, false)
                HintCenter.featureUsed(HintId.TOOLBAR_MORE)
                Analytics.featureUsed(
                    Analytics.Feature.TOOLBAR_CUSTOMIZE_OPENED,
                    via = Analytics.Via.MENU,
                    surface = Analytics.Surface.PDF,
                )
                setCustomizeOpen(customize, true)
            },
            leadingIcon = { moreToolsCustomizeIcon() },
        )
}

private fun closeCustomize(state: ReaderState, customize: MutableState<Boolean>) {
    // The sheet's state is cleared before focus goes back to the reader.
    setCustomizeOpen(customize, false)
    // Give focus back to the reader once the sheet closes.
    state.requestFocus()
}

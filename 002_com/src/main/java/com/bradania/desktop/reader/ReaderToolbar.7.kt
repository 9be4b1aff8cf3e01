package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.zotero.help.HintId
import com.bradania.zotero.ui.AppPrefs

/**
 * Toolbar tools that stay available in reading mode even when the page tools
 * don't apply.
 */
private val READING_ALONE_TOOLS = setOf(
    ToolbarItem.TEXT_TOOLS,
    ToolbarItem.READING_SETTINGS,
    ToolbarItem.LINEAR_FULL,
)

/**
 * Needs BoxWithConstraintsScope for maxWidth. toolsSpill is written from a SideEffect, so it
 * changes only after a composition is applied, never while composing.
 */
@Composable
private fun BoxWithConstraintsScope.ReaderToolbarContent(
    state: ReaderState,
    toolsSpill: MutableState<List<ToolbarItem>>,
    goToOpen: Boolean,
    onGoTo: () -> Unit,
    onGoToDismiss: () -> Unit,
    onPageTools: () -> Unit,
) {
    // Page tools apply in PDF mode or while the reading split is shown;
    // otherwise only the reading-alone tools are offered.
    val pageTools = state.mode == ReaderState.Mode.PDF || state.readingSplitShown

    // The visible tools from the user's layout; those that don't fit the width
    // left after 184dp of fixed chrome spill into the more menu.
    val tools = AppPrefs.toolbarLayout.visible.filter { pageTools || it in READING_ALONE_TOOLS }
    // maxWidth is in dp, so a 600dp-wide box leaves 416dp for tools. Reading mode without the
    // split filters the list to at most the three reading-alone tools.
    val (shown, more) = ToolbarFit.split(tools, maxWidth.value - 184f)
    // Record which tools spilled into the more menu.
    SideEffect { toolsSpill.value = more }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The mode switch leads the row.
        ModeSwitch(
            state,
            Modifier.hintAnchor(HintId.READING_MODE),
        )

        // The same goTo is passed to the inline buttons and to the more menu.
        val goTo = GoToPage(goToOpen, onGoTo, onGoToDismiss)
        // Without an inline page item the go-to-page popup is anchored here.
        if (goToOpen && ToolbarItem.PAGE !in shown) {
            Box(contentAlignment = Alignment.TopStart) { GoToPagePopup(state, onGoToDismiss) }
        }
        // Side presses on the tool row call onPageTools in reading mode when
        // page tools apply.
        Row(
            modifier = Modifier
                .onSidePress(state.mode == ReaderState.Mode.READING && pageTools, onPageTools)
                .hintAnchor(HintId.READER_BASICS),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (item in shown) {
                ToolbarItemButton(item, state, goTo)
            }
            // The more menu appears only when at least one tool spilled.
            if (more.isNotEmpty()) {
                MoreTools(more, state, goTo)
            }
        }
    }
}

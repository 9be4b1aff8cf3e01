package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.ui.AppPrefs

/**
 * Composes the reader's top bar: the mode switch, then the tool buttons. The caller decides
 * whether the go-to popup is open; this only reports opens and dismissals through onGoTo and
 * onGoToDismiss.
 */
@Composable
fun ReaderToolbar(
    state: ReaderState,
    goToOpen: Boolean,
    onGoTo: () -> Unit,
    onGoToDismiss: () -> Unit,
    onPageTools: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var toolsSpill by remember { mutableStateOf(emptyList<ToolbarItem>()) }
    // maxWidth is measured inside the 12 dp side padding. A 640 dp bar leaves 616 dp, and 432 dp
    // for tools after the reserve.
    BoxWithConstraints(modifier = modifier.height(52.dp).padding(horizontal = 12.dp)) {
        // Tools that no longer fit move to one "more" menu.
        // Without the PDF or the reading split, only the reading-alone
        // tools are offered.
        val pageTools = state.mode == ReaderState.Mode.PDF || state.readingSplitShown
        // Filtering keeps the order of the user's toolbar layout.
        val tools = AppPrefs.toolbarLayout.visible.filter {
            pageTools || it in READING_ALONE_TOOLS
        }
        // Available width minus a fixed 184 dp reserve.
        val (shown, more) =
            ToolbarFit.split(tools, maxWidth - 184.dp)
        // Publish what spilled into the more menu.
        SideEffect { toolsSpill = more }
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The mode switch comes first; the tool buttons follow.
            ModeSwitch(state, modifier = Modifier.hintAnchor(HintId.READING_MODE))
            // Built once so the shown buttons and the more menu share the same go-to handle.
            val goTo = GoToPage(goToOpen, onGoTo, onGoToDismiss)
            // When the page button isn't shown, the go-to popup is
            // hosted here instead.
            if (goToOpen && ToolbarItem.PAGE !in shown) {
                Box(contentAlignment = Alignment.TopStart) {
                    GoToPagePopup(state, onGoToDismiss)
                }
            }
            // A side press on the tool buttons runs onPageTools in reading
            // mode while page tools are on. The group also serves as the
            // reader-basics hint anchor.
            Row(
                modifier = Modifier
                    .onSidePress(
                        state.mode == ReaderState.Mode.READING && pageTools,
                        onPageTools,
                    )
                    .hintAnchor(HintId.READER_BASICS),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (item in shown) ToolbarItemButton(item, state, goTo)
                // The more menu appears only when at least one tool spilled.
                if (more.isNotEmpty()) {
                    MoreTools(more, state, goTo)
                }
            }
        }
    }
}

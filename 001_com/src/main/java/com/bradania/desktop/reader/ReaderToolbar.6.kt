package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.ui.AppPrefs

/**
 * Everything in the top bar: the mode switch, the go-to-page popup when its tool is not shown,
 * and the tools that fit into the available width. Tools that do not fit go to the More menu.
 */
@Composable
private fun ToolbarContent(
	state: ReaderState,
	/** Updated after each composition with whether tools spilled into the More menu. */
	toolsSpill: MutableState<Boolean>,
	goToOpen: Boolean,
	onGoTo: () -> Unit,
	onGoToDismiss: () -> Unit,
	onPageTools: () -> Unit,
) {
	// maxWidth drives the fit, so resizing re-splits the tools.
	BoxWithConstraints {
		val pageTools = state.mode == ReaderState.Mode.PDF || state.readingSplitShown

		// Without page tools only the tools that also work in reading mode are offered.
		val tools = AppPrefs.toolbarLayout.visible.filter { pageTools || it in READING_ALONE_TOOLS }
		val exportOffered = rememberTranslationExportOffered(state)
		// The More menu stays available for margin comments and translation export.
		val keepMore = marginCommentsRowShown(state) || exportOffered
		// 184dp of the width are kept for the controls outside the tool list.
		val (shown, more) = ToolbarFit.split(tools, maxWidth - 184.dp, keepMore)
		// Written in a SideEffect so the shared state changes only after this composition is
		// applied, never while composing, and always matches the current split.
		SideEffect { toolsSpill.value = more.isNotEmpty() }
		Row(
			horizontalArrangement = Arrangement.spacedBy(2.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			ModeSwitch(state, Modifier.hintAnchor(HintId.READING_MODE))

			// One goTo is passed both to the shown buttons and to the More menu, so the page tool
			// works from either place.
			val goTo = GoToPage(goToOpen, onGoTo, onGoToDismiss)

			// Without a visible page tool to anchor to, the popup opens next to the mode switch.
			if (goToOpen && ToolbarItem.PAGE !in shown) {
				Box(contentAlignment = Alignment.TopStart) { GoToPagePopup(state, onDismiss = onGoToDismiss) }
			}

			// The side press only acts in reading mode while page tools are offered.
			Row(
				modifier = Modifier
					.onSidePress(state.mode == ReaderState.Mode.READING && pageTools, onPageTools)
					.hintAnchor(HintId.READER_BASICS),
				horizontalArrangement = Arrangement.spacedBy(2.dp),
				verticalAlignment = Alignment.CenterVertically,
			) {
				for (item in shown) ToolbarItemButton(item, state, goTo)
				// The button also appears with nothing spilled when keepMore holds, so margin
				// comments and translation export stay reachable.
				if (more.isNotEmpty() || keepMore) MoreTools(more, state, goTo, exportOffered)
			}
		}
	}
}

/** [ToolbarItem]s that are shown in reading mode even without page tools. */
private val READING_ALONE_TOOLS = setOf(
	ToolbarItem.PREFS,
	ToolbarItem.TRANSLATION_QUOTA,
	ToolbarItem.NOTES,
	ToolbarItem.ADD_BOOKMARK,
	ToolbarItem.TRANSLATION_EXPORT,
	ToolbarItem.TRANSLATION_CANCEL,
	ToolbarItem.ANNOTATIONS,
)

package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs

/**
 * Renders one toolbar item. The via value is passed only to the visibility item and defaults to
 * the toolbar.
 */
@Composable
private fun ToolbarItemButton(
    item: ToolbarItem,
    state: ReaderState,
    goTo: GoToPage,
    via: Analytics.Via? = Analytics.Via.TOOLBAR,
) = when (item) {
    ToolbarItem.ZOOM -> {
        IconTip(Strings.get("reader.zoom.out"), KeyAction.ZOOM_OUT) {
            zoomOutIcon(state)
        }
        // This key is used for both the tooltip and the icon, so they always agree. Vertical
        // scrolling shows the plain fit label, and any other direction shows fitPage.
        val fitLabel = if (AppPrefs.scrollDirection == ScrollDirection.VERTICAL)
            "reader.zoom.fit" else "reader.zoom.fitPage"
        IconTip(Strings.get(fitLabel), KeyAction.FIT_WIDTH) {
            fitWidthIcon(state, fitLabel)
        }
        IconTip(Strings.get("reader.zoom.in"), KeyAction.ZOOM_IN) {
            zoomInIcon(state)
        }
    }
    ToolbarItem.PAGE -> {
        // With zero pages, neither the button nor its popup is shown.
        if (state.pageCount > 0) {
            // The Box keeps the go-to-page popup anchored to its button.
            Box(contentAlignment = Alignment.TopStart) {
                IconTip(Strings.get("shortcuts.goToPage"), KeyAction.GO_TO_PAGE) {
                    goToPageIcon(goTo, state)
                }
                if (goTo.open) GoToPagePopup(state, goTo.onDismiss)
            }
        }
    }
    // remember(state) keeps each click lambda the same across recompositions while the same
    // ReaderState is passed, and builds a new one when the state object changes.
    ToolbarItem.STICKY ->
        ToolToggle(
            state.tool == ReaderState.Tool.STICKY,
            onClick = remember(state) { { state.toggleTool(ReaderState.Tool.STICKY) } },
            label = Strings.get("reader.tool.note"),
        ) {
            stickyIcon()
        }
    ToolbarItem.AREA ->
        ToolToggle(
            state.tool == ReaderState.Tool.AREA,
            onClick = remember(state) { { state.toggleTool(ReaderState.Tool.AREA) } },
            label = Strings.get("reader.tool.area"),
        ) {
            areaIcon()
        }
    ToolbarItem.TEXT ->
        ToolToggle(
            state.tool == ReaderState.Tool.TEXT,
            onClick = remember(state) { { state.toggleTool(ReaderState.Tool.TEXT) } },
            label = Strings.get("reader.tool.text"),
        ) {
            textIcon()
        }
    ToolbarItem.IMAGE ->
        ToolToggle(
            state.tool == ReaderState.Tool.IMAGE,
            onClick = remember(state) { { state.toggleTool(ReaderState.Tool.IMAGE) } },
            label = Strings.get("reader.tool.image"),
        ) {
            imageIcon()
        }
    ToolbarItem.MARKER ->
        ToolToggle(
            state.tool == ReaderState.Tool.MARKER,
            onClick = remember(state) { { state.toggleTool(ReaderState.Tool.MARKER) } },
            label = Strings.get("reader.tool.marker"),
        ) {
            markerIcon()
        }
    // The pen button carries two hint anchors, so both hints can point at it.
    ToolbarItem.PEN ->
        ToolToggle(
            state.tool == ReaderState.Tool.PEN,
            onClick = remember(state) { { state.toggleTool(ReaderState.Tool.PEN) } },
            label = Strings.get("reader.tool.pen"),
            action = KeyAction.PEN,
            modifier =
                Modifier
                    .hintAnchor(HintId.HANDWRITING_SYNC)
                    .hintAnchor(HintId.TRY_INK),
        ) {
            penIcon()
        }
    ToolbarItem.ERASER ->
        ToolToggle(
            state.tool == ReaderState.Tool.ERASER,
            onClick = remember(state) { { state.toggleTool(ReaderState.Tool.ERASER) } },
            label = Strings.get("reader.tool.eraser"),
            action = KeyAction.ERASER,
        ) {
            eraserIcon()
        }
    ToolbarItem.UNDO ->
        IconTip(Strings.get("reader.undo"), KeyAction.UNDO) {
            undoIcon(state)
        }
    ToolbarItem.REDO ->
        IconTip(Strings.get("reader.redo"), KeyAction.REDO) {
            redoIcon(state)
        }
    ToolbarItem.FIND -> {
        // Clicking closes find when it is active and opens it otherwise, so the button and the
        // shortcut act as one toggle.
        ToolToggle(
            checked = state.find.active,
            onClick = remember(state) { { if (state.find.active) state.find.close() else state.find.open() } },
            label = Strings.get("reader.find"),
            action = KeyAction.FIND,
            modifier = Modifier.hintAnchor(HintId.HANDWRITING_SEARCH),
        ) {
            findIcon()
        }
    }
    ToolbarItem.BOOKMARK -> {
        // This is read on every composition, so the check state, label and icon follow page
        // changes together.
        val marked = state.currentPage in state.bookmarks
        ToolToggle(
            checked = marked,
            onClick = remember(state) { { state.toggleBookmark() } },
            label =
                Strings.get(
                    if (marked) {
                        "reader.bookmark.remove"
                    } else {
                        "reader.bookmark.add"
                    },
                ),
            action = KeyAction.BOOKMARK,
        ) {
            bookmarkIcon(marked)
        }
    }
    ToolbarItem.VISIBILITY -> {
        // If even one annotation is hidden, the button offers to show them.
        val hiding = state.hidden.isNotEmpty()
        val label =
            Strings.get(
                if (hiding) {
                    "reader.annotations.show"
                } else {
                    "reader.annotations.hide"
                },
            )
        IconTip(label) {
            visibilityIcon(hiding, state, via, label)
        }
    }
}

package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.ui.AppPrefs

// Draws one toolbar entry for each ToolbarItem and wires it to the reader state
// and the go-to-page state.
@Composable
private fun ToolbarItemButton(item: ToolbarItem, state: ReaderState, goTo: GoToPage) {
    when (item) {
        ToolbarItem.ZOOM -> {
            IconTip(Strings.get("reader.zoom.out"), KeyAction.ZOOM_OUT) {
                IconButton(onClick = { state.zoomOut() }) {
                    Icon(Icons.Filled.ZoomOut, contentDescription = null, tint = SidebarText)
                }
            }
            // In vertical scrolling the fit button is labelled fit-width, otherwise fit-page; the
            // shortcut is FIT_WIDTH either way.
            val fit = if (AppPrefs.scrollDirection == ScrollDirection.VERTICAL) "reader.zoom.fit" else "reader.zoom.fitPage"
            IconTip(Strings.get(fit), KeyAction.FIT_WIDTH) {
                // fitZoom() is computed at click time, so it follows the current page and scroll
                // direction.
                IconButton(onClick = { state.zoom = state.fitZoom() }) {
                    Icon(Icons.Filled.FitScreen, contentDescription = Strings.get(fit), tint = SidebarText)
                }
            }
            IconTip(Strings.get("reader.zoom.in"), KeyAction.ZOOM_IN) {
                IconButton(onClick = { state.zoomIn() }) {
                    Icon(Icons.Filled.ZoomIn, contentDescription = null, tint = SidebarText)
                }
            }
        }
        ToolbarItem.PAGE -> {
            // The page entry is drawn only once the document has pages; with zero pages there is
            // no button and no popup. currentPage is zero-based, so page index 0 of 12 shows "1 /
            // 12".
            if (state.pageCount > 0) Box {
                // Tapping the page number opens the go-to-page popup.
                IconTip(Strings.get("shortcuts.goToPage"), KeyAction.GO_TO_PAGE) {
                    IconButton(onClick = { goTo.onOpen() }) {
                        Text("${state.currentPage + 1} / ${state.pageCount}", color = SidebarText, fontSize = 13.sp, maxLines = 1)
                    }
                }
                // The popup sits in the same Box as the page button and is drawn only while
                // goTo.open is true.
                if (goTo.open) GoToPagePopup(state, goTo.onDismiss)
            }
        }
        // state.tool holds one value, so at most one of the tool toggles is shown as selected.
        ToolbarItem.STICKY -> ToolToggle(state.tool == ReaderState.Tool.STICKY, { state.toggleTool(ReaderState.Tool.STICKY) }, Strings.get("reader.tool.note"), icon = { PageIcon() })
        ToolbarItem.AREA -> ToolToggle(state.tool == ReaderState.Tool.AREA, { state.toggleTool(ReaderState.Tool.AREA) }, Strings.get("reader.tool.area"), icon = { BoxSelectIcon() })
        ToolbarItem.MARKER -> ToolToggle(state.tool == ReaderState.Tool.MARKER, { state.toggleTool(ReaderState.Tool.MARKER) }, Strings.get("reader.tool.marker"), icon = { HighlighterIcon() })
        // The pen button carries the anchor for the handwriting sync hint.
        ToolbarItem.PEN -> ToolToggle(
            state.tool == ReaderState.Tool.PEN, { state.toggleTool(ReaderState.Tool.PEN) },
            Strings.get("reader.tool.pen"), KeyAction.PEN, modifier = Modifier.hintAnchor(HintId.HANDWRITING_SYNC),
        ) { PenToolIcon() }
        ToolbarItem.ERASER -> ToolToggle(
            state.tool == ReaderState.Tool.ERASER, { state.toggleTool(ReaderState.Tool.ERASER) },
            Strings.get("reader.tool.eraser"), KeyAction.ERASER, icon = { EraserIcon() },
        )
        ToolbarItem.UNDO -> IconTip(Strings.get("reader.undo"), KeyAction.UNDO) {
            IconButton(onClick = { state.undo() }) {
                Icon(Icons.Filled.Undo, contentDescription = null, tint = SidebarText)
            }
        }
        ToolbarItem.REDO -> IconTip(Strings.get("reader.redo"), KeyAction.REDO) {
            IconButton(onClick = { state.redo() }) {
                Icon(Icons.Filled.Redo, contentDescription = null, tint = SidebarText)
            }
        }
        // Clicking opens find when it is inactive and closes it when it is active.
        ToolbarItem.FIND -> ToolToggle(state.find.active, { if (state.find.active) state.find.close() else state.find.open() }, Strings.get("reader.find"), KeyAction.FIND, modifier = Modifier.hintAnchor(HintId.HANDWRITING_SEARCH)) { SearchIcon() }
        ToolbarItem.BOOKMARK -> {
            // Bookmark state is keyed by the current page index, so the label, icon and tint
            // change as the reader moves between pages.
            val marked = state.bookmarks.contains(state.currentPage)
            ToolToggle(marked, { state.toggleBookmark() }, Strings.get(if (marked) "reader.bookmark.remove" else "reader.bookmark.add"), KeyAction.BOOKMARK) {
                Icon(
                    if (marked) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                    contentDescription = null,
                    tint = if (marked) ActiveTeal else SidebarText,
                )
            }
        }
        ToolbarItem.VISIBILITY -> {
            // Toggle all annotations visible/hidden. When any are hidden, the label
            // offers to show them; otherwise it offers to hide them.
            val hiding = state.hidden.isNotEmpty()
            val label = Strings.get(if (hiding) "reader.annotations.show" else "reader.annotations.hide")
            IconTip(label) {
                IconButton(onClick = { if (hiding) state.showAll() else state.hideAll() }) {
                    Icon(
                        if (hiding) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = label,
                        tint = SidebarText,
                    )
                }
            }
        }
    }
}

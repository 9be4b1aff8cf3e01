package com.bradania.desktop.workspace

/** Saved state of the workspace: its panes, the focused side, the shelf and whether the sides are swapped. */
data class SavedWorkspace(
    val panes: List<SavedPane>,
    val focused: Workspace.Side,
    val shelf: List<ShelfEntry> = emptyList(),
    val swapped: Boolean = false,
)

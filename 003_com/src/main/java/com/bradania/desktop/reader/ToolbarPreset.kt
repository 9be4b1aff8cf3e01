package com.bradania.desktop.reader

/**
 * One-tap workflow presets. Each declares the leading group of the bar — the items the workflow is
 * about. On activation [ToolbarLayout.fromPreset] puts these first (in this order) and follows them
 * with the remaining items in role order.
 */
enum class ToolbarPreset(val labelKey: String, val leading: List<ToolbarItem>) {
    /**
     * STICKY, AREA, MARKER, UNDO, REDO and FIND lead in this order; the rest follow in role order.
     */
    MARKUP(
        "reader.toolbar.preset.markup",
        listOf(ToolbarItem.STICKY, ToolbarItem.AREA, ToolbarItem.MARKER, ToolbarItem.UNDO, ToolbarItem.REDO, ToolbarItem.FIND),
    ),
    /**
     * UNDO and REDO sit right after the ink tools so corrections stay next to PEN and ERASER.
     */
    INK(
        "reader.toolbar.preset.ink",
        listOf(ToolbarItem.PEN, ToolbarItem.ERASER, ToolbarItem.UNDO, ToolbarItem.REDO, ToolbarItem.STICKY),
    ),
    /**
     * Only navigation items lead; every editing tool falls into the role-ordered tail.
     */
    READING(
        "reader.toolbar.preset.reading",
        listOf(ToolbarItem.FIND, ToolbarItem.PAGE, ToolbarItem.BOOKMARK, ToolbarItem.ZOOM),
    ),
}

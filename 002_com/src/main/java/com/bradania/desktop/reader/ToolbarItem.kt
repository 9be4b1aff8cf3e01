/*
 * Enumerates the reader toolbar tools, each tied to the i18n key of its label: zoom and page
 * navigation, the annotation and ink tools, undo and redo, find, bookmarks and annotation
 * visibility.
 */
package com.bradania.desktop.reader

/**
 * Herramientas de la toolbar que pueden ir en la barra fija o en el menú "…". [labelKey] = clave
 * del catálogo i18n.
 */
enum class ToolbarItem(val labelKey: String) {
    /**
     * ZOOM and PAGE have their own widths in ToolbarFit.width; every other entry gets the fixed
     * button width.
     */
    ZOOM("shortcuts.zoom"),
    PAGE("shortcuts.goToPage"),
    STICKY("reader.tool.note"),
    AREA("reader.tool.area"),
    TEXT("reader.tool.text"),
    IMAGE("reader.tool.image"),
    MARKER("reader.tool.marker"),
    PEN("reader.tool.pen"),
    ERASER("reader.tool.eraser"),
    UNDO("reader.undo"),
    REDO("reader.redo"),
    FIND("reader.find"),
    BOOKMARK("reader.sidebar.bookmarks"),
    VISIBILITY("reader.annotations.hide"),
}

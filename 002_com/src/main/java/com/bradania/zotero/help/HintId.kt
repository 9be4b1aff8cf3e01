package com.bradania.zotero.help

/**
 * Catalog keys for one-time hints. Each entry points at one guide article by slug,
 * with an optional anchor inside it.
 */
enum class HintId(
    val key: String,
    /** Guide article slug. */
    val slug: String,
    /** Section anchor within the article, if any. */
    val anchor: String? = null,
) {
    /**
     * Arguments are key, slug, anchor. Keys must stay unique, because fromKey returns the first
     * match.
     */
    READER_BASICS("hint.reader.basics", "reader", "layout"),
    /**
     * Different hints may share a slug and point at different anchors in the same article.
     */
    READING_MODE("hint.reading_mode", "reading-mode", "open"),
    READING_MODE_MENUS("hint.reading_mode.menus", "reading-mode", "menus"),
    READING_MODE_FIGURES("hint.reading_mode.figures", "figure-panel", "open"),

    OPEN_PAPERS("hint.open_papers", "open-papers", "switch"),
    TWO_PANES("hint.two_panes", "two-panes", "open"),
    SPLIT_ARRANGEMENT("hint.split.arrangement", "two-panes", "arrangement"),
    FIGURE_PANEL("hint.figure_panel", "figure-panel", "open"),

    CITATIONS("hint.citations", "citations", "show"),
    COPY_WITH_PAGE("hint.copy_with_page", "copy-and-cite", "copy-with-page"),
    RESEARCH_THEME("hint.research_theme", "research-themes", "send"),
    CROSS_SEARCH("hint.cross_search", "search", "across-papers"),

    HANDWRITING_SYNC("hint.handwriting.sync", "handwriting-sync", "where"),
    HANDWRITING_SEARCH("hint.handwriting_search", "handwriting-search", "find"),

    STICKY_MOVE("hint.sticky.move", "sticky-notes", "edit"),
    SYNC_CONFLICT("hint.sync.conflict", "annotation-sync", "conflicts"),

    LIBRARY_ROW_MENU("hint.library.row_menu", "library", "row-menu"),
    SHORTCUTS("hint.shortcuts", "keyboard-shortcuts", "see-list"),
    ADD_PDF("hint.add_pdf", "add-pdf", "add"),

    NOTES_FOLDER("hint.notes_folder", "notes-folder", "setup"),
    OCR_HL_PEN("hint.ocr.hl_pen", "ocr", "highlight"),

    STYLUS_ONLY("hint.stylus_only", "touch-and-pen", "stylus"),

    /**
     * This hint points at the same reader article and layout anchor as READER_BASICS.
     */
    TOOLBAR_MORE("hint.toolbar.more", "reader", "layout"),

    TRY_INK("hint.try_ink", "touch-and-pen", "pencil");

    /**
     * Handwriting sync, Add PDF and sync conflicts only mean something on a signed-in device.
     */
    val needsLibraryAccount: Boolean
        get() = this == HANDWRITING_SYNC || this == SYNC_CONFLICT || this == ADD_PDF

    companion object {
        /**
         * Returns null for a key that no entry has, so a stored key for a removed hint is ignored
         * instead of throwing.
         */
        fun fromKey(key: String): HintId? = entries.firstOrNull { it.key == key }
    }
}

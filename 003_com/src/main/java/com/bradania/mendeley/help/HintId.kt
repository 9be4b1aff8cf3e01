/*
 * Ties every hint to the key a HintStore records it under and to a user-guide slug with an
 * optional anchor for deep-linking. The guide target does not identify a hint: many entries share
 * a slug, and some share both slug and anchor, so only key is unique per entry. fromKey turns a
 * stored key back into its entry.
 */
package com.bradania.mendeley.help

/**
 * The hint registry. Each entry carries the stable [key] identifying the hint, and a
 * [slug]/[anchor] pair that points into the user guide.
 */
enum class HintId(val key: String, val slug: String, val anchor: String? = null) {
    READER_BASICS("hint.reader.basics", "reader", anchor = "layout"),
    READING_MODE("hint.reading_mode", "reading-mode", anchor = "open"),
    READING_MODE_MENUS("hint.reading_mode.menus", "reading-mode", anchor = "menus"),
    /**
     * Same slug and anchor as FIGURE_PANEL, so both hints open the same guide section.
     */
    READING_MODE_FIGURES("hint.reading_mode.figures", "figure-panel", anchor = "open"),
    OPEN_PAPERS("hint.open_papers", "open-papers", anchor = "switch"),
    TWO_PANES("hint.two_panes", "two-panes", anchor = "open"),
    SPLIT_ARRANGEMENT("hint.split.arrangement", "two-panes", anchor = "arrangement"),
    FIGURE_PANEL("hint.figure_panel", "figure-panel", anchor = "open"),
    CITATIONS("hint.citations", "citations", anchor = "show"),
    COPY_WITH_PAGE("hint.copy_with_page", "copy-and-cite", anchor = "copy-with-page"),
    RESEARCH_THEME("hint.research_theme", "research-themes", anchor = "send"),
    CROSS_SEARCH("hint.cross_search", "search", anchor = "across-papers"),
    HANDWRITING_SYNC("hint.handwriting.sync", "handwriting-sync", anchor = "where"),
    HANDWRITING_SEARCH("hint.handwriting_search", "handwriting-search", anchor = "find"),
    STICKY_MOVE("hint.sticky.move", "sticky-notes", anchor = "edit"),
    /** Deep-links the guide's conflicts anchor. */
    SYNC_CONFLICT("hint.sync.conflict", "annotation-sync", anchor = "conflicts"),

    LIBRARY_ROW_MENU("hint.library.row_menu", "library", anchor = "row-menu"),
    SHORTCUTS("hint.shortcuts", "keyboard-shortcuts", anchor = "see-list"),
    ADD_PDF("hint.add_pdf", "add-pdf", anchor = "add"),
    NOTES_FOLDER("hint.notes_folder", "notes-folder", anchor = "setup"),

    OCR_HL_PEN("hint.ocr.hl_pen", "ocr", anchor = "highlight"),
    STYLUS_ONLY("hint.stylus_only", "touch-and-pen", anchor = "stylus"),
    TOOLBAR_MORE("hint.toolbar.more", "reader", anchor = "layout"), // shares the reader layout section
    ;

    companion object {
        /**
         * Scans entries in declaration order and returns null for any key that no entry has, such
         * as a stored key that matches no current hint.
         */
        fun fromKey(key: String): HintId? = entries.firstOrNull { it.key == key }
    }
}

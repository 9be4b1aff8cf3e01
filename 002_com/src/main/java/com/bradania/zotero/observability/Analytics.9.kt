package com.bradania.zotero.observability

/**
 * The private constructor means Analytics is never instantiated. It only serves as a namespace, so
 * the nested types are reached as Analytics.Feature, Analytics.Help and so on.
 */
class Analytics private constructor() {
    /** Where the user went into What's New. */
    enum class WhatsNewVia(val wire: String) {
        /**
         * Each enum's wire string, not its constant name, is the value put into event parameter
         * maps (see Help.hintClosed and Help.whatsNewShown). Renaming a constant leaves the
         * emitted value unchanged, but editing a wire string changes what is recorded.
         */
        LAUNCH("launch"),
        SETTINGS("settings"),
    }

    enum class Account(val wire: String) {
        ZOTERO("zotero"),
        BRADANIA("bradania"),
        NONE("none"),
    }

    enum class AccountAction(val wire: String) {
        ADDED("added"),
        SWITCHED("switched"),
        REMOVED("removed"),
        PURCHASE_SHARED("purchase_shared"),
    }

    enum class AddVia(val wire: String) {
        ADD_BUTTON("add_button"),
        KEY("key"),
        DROP("drop"),
        SHARE("share"),
        WATCH_FOLDER("watch_folder"),
    }

    enum class AfterCancelAction(val wire: String) {
        SHOWN("shown"),
        SAMPLE("sample"),
        SIGN_IN("sign_in"),
    }

    enum class ChecklistEvent(val wire: String) {
        SHOWN("shown"),
        DONE("done"),
        TAPPED("tapped"),
        DISMISSED("dismissed"),
        COMPLETED("completed"),
    }

    // How a command was invoked: a key, a mouse button, a context menu or a menu-bar item.
    enum class CommandVia(val wire: String) {
        KEY("key"),
        MOUSE_BUTTON("mouse_button"),
        CONTEXT_MENU("context_menu"),
        MENU_BAR("menu_bar"),
    }

    /**
     * Each count defaults to null, so a field that is not passed stays distinct from a real count
     * of zero.
     */
    data class CrossPaperHits(
        val text: Int? = null,
        val notes: Int? = null,
        val ink: Int? = null,
    )

    enum class EmailCarried(val wire: String) {
        PURCHASE("purchase"),
        TRIAL("trial"),
    }

    enum class EmailSignInOrigin(val wire: String) {
        TRIAL("trial"),
        PURCHASE("purchase"),
        CARRY("carry"),
    }

    /** Why an email sign-in attempt fell over. */
    enum class EmailSignInFailure(val wire: String) {
        INVALID("invalid"),
        CODE_INVALID("code_invalid"),
        RATE_LIMITED("rate_limited"),
        MAIL_UNAVAILABLE("mail_unavailable"),
        NETWORK("network"),
        UNKNOWN("unknown"),
    }

    /** Which screen the flow was on when it fell over (code-send vs. code-entry). */
    enum class EmailSignInStep(val wire: String) {
        EMAIL("email"),
        CODE("code");
    }

    enum class ExportKind(val wire: String) {
        PACKAGE("package"),
        ARCHIVE("archive"),
        FIGURES("figures"),
        SECTIONS("sections"),
        THEME_MARKDOWN("theme_markdown"),
        THEME_DOCX("theme_docx"),
        THEME_ZOTERO("theme_zotero"),
    }

    enum class ExportScope(val wire: String) {
        PAPER("paper"),
        CARD("card"),
        BATCH("batch"),
        LIBRARY("library"),
    }

    enum class FailureReason(val wire: String) {
        NOT_CONFIGURED("not_configured"),
        UNSIGNED("unsigned"),
        UNBOUND("unbound"),
        NETWORK("network"),
        AUTH("auth"),
        CANCELLED("cancelled"),
        REJECTED("rejected"),
        UNKNOWN("unknown");

        /**
         * True for every reason except NETWORK, CANCELLED and REJECTED. For example, AUTH and
         * UNKNOWN yield true and NETWORK yields false. A constant added to the enum counts as true
         * unless it is also listed here. The set is rebuilt on every read.
         */
        internal val reasonAloneWarrantsCrashReport: Boolean
            get() = this !in setOf(
                FailureReason.NETWORK,
                FailureReason.CANCELLED,
                FailureReason.REJECTED,
            )
    }

    enum class Feature(val wire: String) {
        COPY_WITH_PAGE("copy_with_page"),
        COPY_BIBTEX("copy_bibtex"),
        COPY_CITATION_KEY("copy_citation_key"),
        COPY_CITATION("copy_citation"),
        CITATION_CARD("citation_card"),
        CITATION_HOVER("citation_hover"),
        MANUSCRIPT_OPEN("manuscript_open"),
        NOTES_FOLDER_SET("notes_folder_set"),
        NOTES_FOLDER_WRITE("notes_folder_write"),
        THEME_CREATED("theme_created"),
        THEME_COLUMN_SHOWN("theme_column_shown"),
        THEME_OUTLINE_MOVED("theme_outline_moved"),
        SHELF_OPENED("shelf_opened"),
        TAG_FILTER("tag_filter"),
        COLLECTION_FILTER("collection_filter"),
        OUTLINE_OPENED("outline_opened"),
        THUMBNAILS_OPENED("thumbnails_opened"),
        BOOKMARK_ADDED("bookmark_added"),
        HISTORY_RESTORE("history_restore"),
        TOOLBAR_CUSTOMIZED("toolbar_customized"),
        TOOL_RAIL_MORE("tool_rail_more"),
        TOOLBAR_CUSTOMIZE_OPENED("toolbar_customize_opened"),
        FIGURE_SLOT_OPENED("figure_slot_opened"),
        FIGURE_COPIED("figure_copied"),
        LOCAL_SHELF_OPENED("local_shelf_opened"),
        RENAME_APPLIED("rename_applied"),
        TRANSLATE("translate"),
        TEXT_ANNOTATION("text_annotation"),
        IMAGE_ANNOTATION("image_annotation"),
        HL_PEN("hl_pen"),
        STICKY_PANEL_OPENED("sticky_panel_opened"),
        EINK_MODE("eink_mode"),
        OPEN_IN_APP("open_in_app"),
        NOTE_ORGANIZE("note_organize"),
        NOTE_ORGANIZE_SAVED("note_organize_saved"),
        PAPER_CARDS("paper_cards"),
        PAPER_CARDS_TO_ZOTERO("paper_cards_to_zotero"),
        NOTES_FOLDER_LINK("notes_folder_link"),
        PDF_SWITCH("pdf_switch"),
        STRUCTURE_LIST("structure_list"),
        STRUCTURE_OPEN("structure_open"),
        STICKY_HANDWRITING("sticky_handwriting"),
        COLLECTION_SEARCH("collection_search"),
        COLLECTION_FOLD("collection_fold"),
        SUBCOLLECTION_OPEN("subcollection_open"),
        ANNOTATIONS_HIDDEN("annotations_hidden"),
        ANNOTATIONS_SHOWN("annotations_shown"),
        OWN_PDF_FOLDER_CREATED("own_pdf_folder_created"),
        OWN_PDF_MOVED("own_pdf_moved"),
        OWN_PDF_RENAMED("own_pdf_renamed"),
        OWN_PDF_FAVORITED("own_pdf_favorited"),
        OWN_PDF_DELETED("own_pdf_deleted"),
        OWN_PDF_RESTORED("own_pdf_restored"),
        OWN_PDF_SORTED("own_pdf_sorted"),
        DOCUMENT_SCANNED("document_scanned"),
        STUDY_RECORD_EXPORTED("study_record_exported"),
        MEMORY_SHEET("memory_sheet"),
        HIDDEN_TEXT_OPENED("hidden_text_opened"),
    }

    enum class HandwritingUnavailable(val wire: String) {
        NO_ENGINE("no_engine"),
        LANGUAGE_MISSING("language_missing"),
        FAILED("failed"),
    }

    /**
     * Each function returns a Pair of the event name and a String-to-String parameter map, and
     * builds nothing beyond that. Non-string arguments are turned into text, and enums are passed
     * by their wire value.
     */
    object Help {
        /**
         * The hint identifier is passed through as given, with no check for empty or duplicate
         * values.
         */
        fun hintShown(hint: String) = "Help.hintShown" to mapOf("hint" to hint)

        fun hintClosed(hint: String, how: HintClose) =
            "Help.hintClosed" to mapOf("hint" to hint, "how" to how.wire)

        /**
         * The Boolean becomes "true" or "false".
         */
        fun hintsToggled(on: Boolean) = "Help.hintsToggled" to mapOf("on" to on.toString())

        /**
         * The release number is sent as decimal text, so 3 becomes "3". The via parameter records
         * whether What's New was reached at launch or from settings.
         */
        fun whatsNewShown(release: Int, via: WhatsNewVia) =
            "Help.whatsNewShown" to mapOf("release" to release.toString(), "via" to via.wire)

        fun whatsNewCardOpened(card: String) = "Help.whatsNewCardOpened" to mapOf("card" to card)

        fun faqOpened(item: String) = "Help.faqOpened" to mapOf("item" to item)

        /**
         * This event carries no parameters. An empty map is returned rather than null, so callers
         * always get a map.
         */
        fun iconLegendOpened() = "Help.iconLegendOpened" to emptyMap<String, String>()

        fun guideOpened(slug: String) = "Help.guideOpened" to mapOf("slug" to slug)
    }

    /**
     * These values are the "how" parameter of Help.hintClosed.
     */
    enum class HintClose(val wire: String) {
        OK("ok"),
        OUTSIDE("outside"),
        USED("used"),
        WITHDRAWN("withdrawn"),
    }

    enum class ImportKind(val wire: String) {
        ARCHIVE("archive"),
        PACKAGE("package"),
    }

    enum class ImportOutcome(val wire: String) {
        OK("ok"),
        PARTIAL("partial"),
        FAILED("failed"),
        CANCELLED("cancelled"),
    }

    enum class LibraryEmptyReason(val wire: String) {
        NO_ITEMS("no_items"),
        NO_PDFS("no_pdfs"),
        NOT_SYNCED("not_synced"),
        WEBDAV_NOT_CONFIGURED("webdav_not_configured"),
    }

    enum class LibrarySource(val wire: String) {
        ZOTERO("zotero"),
        LOCAL("local"),
        WEBDAV("webdav"),
    }

    /**
     * These values describe the result of resolving a linked file. Only OK is a success, and each
     * other constant names a distinct way it stopped.
     */
    enum class LinkedOutcome(val wire: String) {
        OK("ok"),
        NOT_FOUND("not_found"),
        NO_BASE("no_base"),
        UNSAFE("unsafe"),
        NO_PERMISSION("no_permission"),
        UNREADABLE("unreadable"),
    }
}

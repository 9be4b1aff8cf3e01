package com.bradania.zotero.observability

/**
 * Product analytics: small events about app behaviour, each carrying
 * enum tokens ("wires") rather than content.
 */
object Analytics {

    /** Which storage provider a linked file was found in. */
    enum class LinkedProvider(val wire: String) {
        /**
         * Each wire string is the token sent with an event, so renaming one splits the recorded
         * data from earlier events even if the enum name stays.
         */
        DROPBOX("dropbox"), GDRIVE("gdrive"), ONEDRIVE("onedrive"),
        ICLOUD("icloud"), BOX("box"), LOCAL("local"), OTHER("other"),
    }

    /** How a linked file was resolved. */
    enum class LinkedVia(val wire: String) {
        RELATIVE("relative"), LEARNED("learned"), SUFFIX("suffix"), MANUAL("manual"),
    }

    /** Where an open attempt started. */
    enum class OpenAttemptVia(val wire: String) {
        LIBRARY("library"), SEARCH("search"), RECENT("recent"), HANDOFF("handoff");

        companion object {
            // Searching wins over recent; otherwise the library.
            fun of(searching: Boolean, recent: Boolean): OpenAttemptVia =
                if (searching) SEARCH else if (recent) RECENT else LIBRARY
        }
    }

    /** Content-free naming categories for why something failed. */
    enum class OpenFailureCause(val wire: String) {
        NO_ATTACHMENT("no_attachment"), STORAGE("storage"), WEBDAV("webdav"),
        LINKED("linked"), LOCAL("local"), OTHER("other"),
    }

    /** The open-failure guide choices; enum tokens only. */
    enum class OpenGuideChoice(val wire: String) {
        WEBDAV("webdav"), CHOOSE_FOLDER("choose_folder"), LOCATE("locate"),
        OPEN_LOCAL("open_local"), DESKTOP("desktop"), RETRY("retry"),
        SETTINGS("settings"), LATER("later"),
    }

    /**
     * Tracks one open-failure guide sheet: at most one closing choice is
     * recorded, and a sheet that disappears without one counts as "later".
     * [guideOpened] records the desktop guide separately, once.
     */
    class OpenGuideTally(val cause: OpenFailureCause) {
        private var openedGuide = false
        var isFinished = false
            private set

        /**
         * Returns true only for the first closing call on this tally, whether that was choose() or
         * disappeared().
         */
        fun choose(choice: OpenGuideChoice): Boolean {
            if (isFinished) return false
            // Set before recording, so a second choose() or a later disappeared() records nothing;
            // the false return tells the caller its choice was ignored.
            isFinished = true
            // Once the guide was opened (already recorded as DESKTOP),
            // a closing "later" is not recorded again.
            if (choice != OpenGuideChoice.LATER || !openedGuide) {
                // A LATER close after guideOpened() is dropped, so a sheet where the desktop guide
                // was opened records DESKTOP once and no later LATER; any other closing choice is
                // still recorded alongside it.
                openGuideChosen(cause, choice)
            }
            return true
        }

        /**
         * Does not check isFinished, so the desktop guide can still be recorded after a closing
         * choice, though only once per tally.
         */
        fun guideOpened() {
            if (openedGuide) return
            openedGuide = true
            openGuideChosen(cause, OpenGuideChoice.DESKTOP)
        }

        /**
         * Only counts when no choice was made first; calling it after choose() does nothing.
         */
        fun disappeared() {
            if (isFinished) return
            isFinished = true
            // Mirrors choose(LATER): a sheet dismissed after the desktop guide was opened adds no
            // extra LATER.
            if (!openedGuide) Analytics.openGuideChosen(cause, OpenGuideChoice.LATER)
        }
    }

    /** Where an open came from — by UI affordance, never by content. */
    enum class OpenVia(val wire: String) {
        LIBRARY("library"), SHELF("shelf"), LOCAL("local"), DROP("drop"),
        WATCH_FOLDER("watch_folder"), CROSS_PAPER("cross_paper"),
        RELATED("related"), THEME_SOURCE("theme_source"),
        PAPER_CARD("paper_card"), CITATION("citation"), MANUSCRIPT("manuscript"),
        SAMPLE("sample"), RESTORE("restore"), SWIPE("swipe"),
        EXTERNAL("external"), SEARCH("search"), ADD("add"),
        NOTES_LINK("notes_link"),
        PDF_SWITCH("pdf_switch"),
        WIDGET("widget"),
        REMINDER("reminder"),
    }

    /** Steps of setting up an own API key. */
    enum class OwnKeySetupStep(val wire: String) {
        STARTED("started"), AGREED("agreed"), PROVIDER("provider"),
        KEY_PAGE("key_page"), KEY("key"), FORMAT("format"),
        VERIFIED("verified"), FAILED("failed"), IN_USE("in_use"),
        STOPPED("stopped"),
    }

    /**
     * Day-based kinds (DAY1, DAY3) sit beside TIP, OFFER and ENDING in one set of tokens.
     */
    enum class ReminderKind(val wire: String) { TIP("tip"), OFFER("offer"), ENDING("ending"), DAY1("day1"), DAY3("day3") }
    enum class PurchaseFailureReason(val wire: String) {
        CANCELLED("cancelled"),
        STORE_CANCELLED("store_cancelled"),
        NETWORK("network"),
        STORE_SYSTEM("store_system"),
        STORE_UNKNOWN("store_unknown"),
        STORE_OTHER("store_other"),
        NOT_AVAILABLE_IN_STOREFRONT("not_available_in_storefront"),
        NOT_ENTITLED("not_entitled"),
        UNSUPPORTED("unsupported"),
        PAYMENT_METHOD_BINDING_REQUIRED("payment_method_binding_required"),
        PURCHASE_NOT_ALLOWED("purchase_not_allowed"),
        PRODUCT_UNAVAILABLE("product_unavailable"),
        INELIGIBLE_FOR_OFFER("ineligible_for_offer"),
        INVALID_OFFER("invalid_offer"),
        INVALID_QUANTITY("invalid_quantity"),
        VERIFICATION_FAILED("verification_failed"),
        UNKNOWN("unknown"),
    }

    /**
     * The reason is the enum token; detail is optional and may be null.
     */
    data class PurchaseFailure(val reason: PurchaseFailureReason, val detail: String? = null)
    enum class OnboardingSignIn(val wire: String) { SUCCESS("success"), FAILED("failed"), SKIPPED("skipped"), ALREADY_SIGNED_IN("already_signed_in"), DEMO("demo") }
    enum class PermissionAnswer(val wire: String) {
        ALLOWED("allowed"), DENIED("denied"), PROVISIONAL("provisional");

        companion object {
            /**
             * Only ever yields ALLOWED or DENIED; PROVISIONAL has to be picked directly.
             */
            fun of(granted: Boolean): PermissionAnswer = if (granted) ALLOWED else DENIED
        }
    }
    enum class NotificationAsk(val wire: String) { TRIAL_START("trial_start"), DOWNLOAD("download"), REMINDERS("reminders"), READING_PLAN("reading_plan") }
    enum class RestoreOutcome(val wire: String) { RESTORED("restored"), NOTHING("nothing"), FAILED("failed") }
    enum class PaywallAction(val wire: String) {
        START_TRIAL("start_trial"), BUY("buy"), RESTORE("restore"),
        CLOSE("close"), LATER("later"), LEARN_MORE("learn_more"),
        SIGN_IN_FIRST("sign_in_first"),
    }

    /** Which gated feature or place showed the paywall. */
    enum class PaywallGate(val wire: String) {
        READING_MODE("reading_mode"), TRANSLATION("translation"),
        ANNOTATE("annotate"), INK("ink"), SECOND_PAPER("second_paper"),
        DOWNLOAD("download"), SYNC("sync"), SPLIT("split"),
        THEMES_COLUMN("themes_column"), EXTRACT("extract"), SECTIONS("sections"),
        SIMILAR("similar"), CROSS_PAPER("cross_paper"),
        HANDWRITING_SEARCH("handwriting_search"), ADD_PDF("add_pdf"),
        LOCAL_IMPORT("local_import"), WATCH_FOLDER("watch_folder"),
        HISTORY_RESTORE("history_restore"), SEND_NOTES("send_notes"),
        ARCHIVE_IMPORT("archive_import"), MANUSCRIPT("manuscript"),
        SETTINGS("settings"), BANNER("banner"),
        TRIAL_EXPIRED("trial_expired"),
        NOTE_ORGANIZE("note_organize"), PAPER_CARDS("paper_cards"),
        THEME_SUGGESTIONS("theme_suggestions"),
        REMINDER("reminder"),
        TRIAL_ENDING("trial_ending"), STRUCTURES("structures"),
        FIRST_PAPER_READ("first_paper_read"),
    }

    /** A pencil gesture we acted on. */
    enum class PencilGesture(val wire: String) { ERASER("eraser"), PREVIOUS("previous"), PALETTE("palette") }

    /** Why reading mode was unavailable for a paper. */
    enum class ReadingUnavailableReason(val wire: String) {
        SCANNED("scanned"), UNREADABLE("unreadable"), STRUCTURE("structure"), BLOCKS("blocks"),
    }

    /** Where a knowledge-map seed came from. */
    enum class RelatedSource(val wire: String) { ANNOTATION("annotation"), SELECTION("selection"), KEY("key") }

    /** Why related papers could not be shown. */
    enum class RelatedUnavailable(val wire: String) { MODEL_MISSING("model_missing"), MODEL_FAILED("model_failed"), INDEX_EMPTY("index_empty") }

    /** What kind of remapping change was made. */
    enum class RemapKind(val wire: String) { SET("set"), CLEARED("cleared"), RESET("reset"), RESET_ALL("reset_all") }
}

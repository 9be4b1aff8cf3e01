package com.bradania.zotero.observability

import com.bradania.zotero.billing.Entitlements
import com.bradania.zotero.sync.SyncFailureStatus
import java.util.HashSet

// Event and outcome types, their wire names, and the helpers that map errors and entitlements onto them.
object Analytics {

    /** Supplies the current [Tier] when one is needed. */
    @Volatile
    private var tier: (() -> Tier)? = null

    /** Why an operation failed. There are eight of these. */
    enum class FailureReason(val wire: String) {
        /**
         * The crash-report rule below tests against NETWORK, CANCELLED and REJECTED by name, so
         * any reason added here warrants a crash report unless it is added to that test.
         */
        NOT_CONFIGURED("not_configured"),
        UNSIGNED("unsigned"),
        UNBOUND("unbound"),
        NETWORK("network"),
        AUTH("auth"),
        CANCELLED("cancelled"),
        REJECTED("rejected"),
        UNKNOWN("unknown"),
        ;

        /**
         * Whether an error with [this] reason on it warrants a crash report.
         *
         * [NETWORK], [CANCELLED] and [REJECTED] do not; everything else does.
         */
        internal val reasonAloneWarrantsCrashReport: Boolean
            get() = this != NETWORK && this != CANCELLED && this != REJECTED
    }

    /**
     * The shape of a sync.
     *
     * [pulled] and [pushed] are separate numbers.
     */
    data class SyncCounts(
        val pulled: Int,
        val pushed: Int,
        val conflicts: Int,
        val pending: Int,
    )

    /** A failed sync: its reason and, when known, its status. */
    data class SyncFailure(
        val reason: FailureReason,
        val status: SyncFailureStatus? = null,
    ) {
        /**
         * Reason and status are both derived from the same error, so the two fields always
         * describe one failure.
         */
        companion object {
            /** The one definition of a failed sync. */
            fun of(error: Throwable) = SyncFailure(classify(error), SyncFailureStatus.of(error))
        }
    }

    enum class SyncScope(val wire: String) {
        ANNOTATIONS("annotations"),
        LIBRARY("library"),
        INK("ink"),
    }

    enum class SyncTrigger(val wire: String) {
        OPEN("open"),
        MANUAL("manual"),
        BACKGROUND("background"),
        LEAVE("leave"),
        RETRY("retry"),
        EDIT("edit"),
    }

    enum class ThemeSurface(val wire: String) {
        PDF_SELECTION("pdf_selection"),
        PDF_ANNOTATION("pdf_annotation"),
        READING_SELECTION("reading_selection"),
        READING_MARKUP("reading_markup"),
        TOOLBAR("toolbar"),
        KEY("key"),
    }

    /** What the user actually holds, as a dimension. */
    enum class Tier(val wire: String) {
        FREE("free"),
        TRIAL("trial"),
        TRIAL_EXPIRED("trial_expired"),
        PRO("pro"),
        LEGACY_SURFACE("legacy_surface"),
        ;

        companion object {
            /**
             * This when lists no LEGACY_SURFACE branch, so that tier never comes from entitlements
             * here. A TrialAvailable user has not started a trial and counts as FREE.
             */
            fun of(entitlements: Entitlements): Tier = when (entitlements.state) {
                Entitlements.State.Purchased -> PRO
                is Entitlements.State.TrialActive -> TRIAL
                Entitlements.State.TrialExpired -> TRIAL_EXPIRED
                Entitlements.State.TrialAvailable -> FREE
            }
        }
    }

    /** The tier the user held before. */
    enum class TierBefore(val wire: String) {
        /**
         * Only PRO and TRIAL appear, so a FREE or expired user has no TierBefore value.
         */
        PRO("pro"),
        TRIAL("trial"),
    }

    enum class TranslationEngine(val wire: String) {
        THIS_DEVICE("this_device"),
        PC("pc"),
        OWN_KEY("own_key"),
        SYSTEM("system"),
    }

    /**
     * Reports a translation at most once per surface for the current paper.
     *
     * Moving to a different paper starts over.
     */
    class TranslationRanOnce {
        private var paper: String? = null
        private val sent = HashSet<TranslationSurface>()

        /**
         * Synchronized because the paper check, clear and add must happen together; otherwise two
         * threads could both report the same surface.
         */
        @Synchronized
        fun landed(paper: String, surface: TranslationSurface, engine: TranslationEngine) {
            // A different paper id clears the reported set, so every surface can be reported once
            // again for the new paper.
            if (paper != this.paper) {
                this.paper = paper
                sent.clear()
            }
            // Only a surface not yet reported for this paper is added, so repeat calls for the
            // same paper and surface send nothing.
            if (sent.add(surface)) {
                Analytics.translationRan(surface, engine)
            }
        }

        /** Reports the in-place and twin surfaces of one paint, each only if it was painted. */
        fun paintLanded(paper: String, inPlace: Boolean, twin: Boolean, engine: TranslationEngine) {
            // Each flag is checked on its own, so a paint can report PDF, TWIN, both or neither,
            // and each still goes through the once-per-paper check.
            if (inPlace) {
                landed(paper, TranslationSurface.PDF, engine)
            }
            if (twin) {
                landed(paper, TranslationSurface.TWIN, engine)
            }
        }
    }

    /** Where a translation landed. */
    enum class TranslationSurface(val wire: String) {
        READING("reading"),
        TWIN("twin"),
        PDF("pdf"),
        SELECTION("selection"),
        CARD("card"),
    }

    /**
     * Wire names are the strings sent out, so renaming an enum constant is harmless but changing a
     * wire string changes the reported value.
     */
    enum class UpdateLevel(val wire: String) {
        REQUIRED("required"),
        RECOMMENDED("recommended"),
    }

    enum class WhatsNewVia(val wire: String) {
        LAUNCH("launch"),
        SETTINGS("settings"),
    }

    /**
     * OTHER catches any download outcome not listed by name.
     */
    enum class WebDavDownload(val wire: String) {
        OK("ok"),
        NOT_ON_SERVER("not_on_server"),
        AUTH("auth"),
        INVALID_ZIP("invalid_zip"),
        HASH_MISMATCH("hash_mismatch"),
        RATE_LIMITED("rate_limited"),
        NETWORK("network"),
        OTHER("other"),
    }

    /** The whole of one upload attempt. */
    enum class WebDavUpload(val wire: String) {
        /**
         * KEPT_THEIRS ends the attempt without an error, kept apart from the failure outcomes.
         */
        OK("ok"),
        AUTH("auth"),
        INSUFFICIENT_STORAGE("insufficient_storage"),
        TOO_LARGE("too_large"),
        RATE_LIMITED("rate_limited"),
        NETWORK("network"),
        KEPT_THEIRS("kept_theirs"),
        OTHER("other"),
    }

    /** The side that moves. */
    enum class WebDavUploadKind(val wire: String) {
        PDF("pdf"),
        SIDECAR("sidecar"),
    }

    /** What carried the library this time. */
    enum class WebDavVia(val wire: String) {
        /**
         * ZFS_FALLBACK records that the library came through the fallback path instead of WebDAV
         * for this sync.
         */
        WEBDAV("webdav"),
        ZFS_FALLBACK("zfs_fallback"),
    }

    enum class TrialExpirySeen(val wire: String) {
        OPEN("open"),
        LATER("later"),
    }

    enum class TrialSheetResult(val wire: String) {
        STARTED("started"),
        CANCELLED("cancelled"),
        FAILED("failed"),
        NEEDS_SIGN_IN("needs_sign_in"),
    }

    enum class TryCardEvent(val wire: String) {
        SHOWN("shown"),
        TAPPED("tapped"),
        DISMISSED("dismissed"),
    }

    enum class TryCardFeature(val wire: String) {
        INK("ink"),
        SPLIT("split"),
    }

    enum class UpdateAction(val wire: String) {
        UPDATE("update"),
        LATER("later"),
        DISMISSED("dismissed"),
        QUIT("quit"),
    }

    /** How an action was invoked. */
    enum class Via(val wire: String) {
        MENU("menu"),
        KEY("key"),
        TOOLBAR("toolbar"),
        CONTEXT_MENU("context_menu"),
        BUTTON("button"),
        DRAG("drag"),
        MOUSE_BUTTON("mouse_button"),
        SWIPE("swipe"),
        TOOL_RAIL("tool_rail"),
    }
}

package com.bradania.zotero.observability

import com.bradania.zotero.ai.OwnKeyMessage
import com.bradania.zotero.billing.StudentUpgradeEligibility
import com.bradania.zotero.filesync.WebDavHint
import com.bradania.zotero.handoff.StudentHandoffCenter

object Analytics {

    /** A bare DOI, a `doi:` prefixed one, or a doi.org link. */
    private val DOI_QUERY = Regex(
        "^(doi:\\s*|https?://(dx\\.)?doi\\.org/)?10\\.\\d{4,9}/\\S+$",
        RegexOption.IGNORE_CASE,
    )

    /** Paper keys whose open failure was already counted. */
    private val failedToOpen: MutableSet<String> = mutableSetOf()

    /**
     * How the search query is shaped — never the query itself.
     */
    enum class SearchField(val wire: String) {
        // The wire strings are what the events carry, so renaming a constant is fine but changing
        // a string splits the data.
        TEXT("text"), DOI("doi"), TAG("tag");
    }

    /**
     * Whitespace is trimmed before both checks, so " #ml " reads as a tag.
     */
    fun searchField(query: String): SearchField {
        val q = query.trim()
        return when {
            // The tag check runs first, so a query starting with # is a tag even if the rest looks
            // like a DOI.
            q.startsWith("#") -> SearchField.TAG
            DOI_QUERY.matches(q) -> SearchField.DOI
            else -> SearchField.TEXT
        }
    }

    /**
     * A command was used. [action] is the action id; [via] records which input it
     * arrived through. [count] is banded and [remapped] tells whether it arrived on
     * a non-default binding.
     */
    fun commandUsed(action: String, via: CommandVia, count: Int, remapped: Boolean) = signal(
        "Command.used",
        mapOf(
            "action" to action,
            "via" to via.wire,
            "count" to UsageMeter.Band.count(count),
            "remapped" to flag(remapped),
        ),
    )

    /**
     * A shortcut was changed. [action] is left out of the event when it is `null`.
     */
    fun keysRemapped(action: String?, kind: RemapKind) = signal(
        "Keys.remapped",
        buildMap {
            // Keeps the action key absent, for instance on a reset of every entry, instead of
            // sending a null value.
            action?.let { put("action", it) }
            put("kind", kind.wire)
        },
    )

    /**
     * A user-chosen setting was changed to [value].
     */
    fun settingChanged(setting: Setting, value: String) = signal(
        "Settings.changed",
        mapOf("key" to setting.wire, "value" to value),
    )

    /** A boolean setting was changed — reported as `on` / `off`. */
    fun settingChanged(setting: Setting, on: Boolean) =
        settingChanged(setting, if (on) "on" else "off")

    /**
     * The font-zoom scale, banded coarsely so the raw value stays out of the
     * event stream.
     */
    fun fontSizeBand(scale: Float): String = when {
        // The bounds run in order and the upper ones are inclusive: 0.9 gives "m", 1.1 gives "m",
        // 1.4 gives "l", 1.5 gives "xl".
        scale < 0.9f -> "s"
        scale <= 1.1f -> "m"
        scale <= 1.4f -> "l"
        else -> "xl"
    }

    /**
     * An account changed. Only counts and shapes — never the email.
     * [accounts] is banded.
     */
    fun accountChanged(action: AccountAction, accounts: Int) = signal(
        "Account.changed",
        mapOf("action" to action.wire, "accounts" to UsageMeter.Band.accounts(accounts)),
    )

    /**
     * Email sign-in started. [from] is the origin; the later sign-in events name
     * the same origin.
     */
    fun emailSignInPrompted(from: EmailSignInOrigin) =
        signal("EmailSignIn.prompted", mapOf("from" to from.wire))

    /** A code was requested. [resend] separates a first request from a retry. */
    fun emailSignInCodeRequested(from: EmailSignInOrigin, resend: Boolean) = signal(
        "EmailSignIn.codeRequested",
        mapOf("from" to from.wire, "resend" to flag(resend)),
    )

    /**
     * A code was accepted.
     */
    fun emailSignInVerified(from: EmailSignInOrigin) =
        signal("EmailSignIn.verified", mapOf("from" to from.wire))

    /** A step failed. [reason] is a fixed bucket — never the raw response. */
    fun emailSignInFailed(
        from: EmailSignInOrigin,
        step: EmailSignInStep,
        reason: EmailSignInFailure,
    ) = signal(
        "EmailSignIn.failed",
        mapOf("from" to from.wire, "step" to step.wire, "reason" to reason.wire),
    )

    /**
     * Sign-in was abandoned at [step].
     */
    fun emailSignInCancelled(from: EmailSignInOrigin, step: EmailSignInStep) =
        signal("EmailSignIn.cancelled", mapOf("from" to from.wire, "step" to step.wire))

    /** The email account was signed out of on this device. */
    fun emailAccountSignedOut() = signal("EmailSignIn.signedOut")

    /**
     * The email account was deleted.
     */
    fun emailAccountDeleted() = signal("EmailSignIn.deleted")

    /**
     * An account was carried onto this device. [what] separates a purchase from
     * a trial.
     */
    fun emailAccountCarried(what: EmailCarried) =
        signal("EmailSignIn.carried", mapOf("what" to what.wire))
    /**
     * A library import finished. [papers] is banded.
     */
    fun importCompleted(kind: ImportKind, outcome: ImportOutcome, papers: Int) = signal(
        "Import.completed",
        mapOf(
            "kind" to kind.wire,
            "outcome" to outcome.wire,
            "papers" to UsageMeter.Band.count(papers),
        ),
    )

    /**
     * A student library was exported for handoff. Count-only; never includes
     * paper contents or filenames.
     */
    fun handoffExported(papers: Int) = signal(
        "Handoff.exported",
        mapOf("papers" to handoffCount(papers)),
    )

    /** A handoff offer was found before import. Still count-only. */
    fun handoffOffered(papers: Int) = signal(
        "Handoff.offered",
        mapOf("papers" to handoffCount(papers)),
    )

    /** The user declined a handoff offer. */
    fun handoffDeclined() = signal("Handoff.declined")

    /**
     * A handoff landed on this device. [via] tells how it arrived. Annotation and
     * note totals are bounded, never raw counts.
     */
    fun handoffImported(
        via: StudentHandoffCenter.Via,
        papers: Int,
        failed: Int,
        annotations: Int,
        notes: Int,
    ) = signal(
        "Handoff.imported",
        mapOf(
            "via" to via.wire,
            "papers" to handoffCount(papers),
            "failed" to handoffCount(failed),
            "annotations" to handoffAnnotations(annotations),
            "notes" to handoffCount(notes),
        ),
    )

    /**
     * A handoff file was imported. Counts only, no identifiers.
     */
    fun handoffImportedFile(papers: Int, failed: Int) = signal(
        "Handoff.importedFile",
        mapOf("papers" to handoffCount(papers), "failed" to handoffCount(failed)),
    )

    /**
     * Exact counts for 0 through 9, then one open bucket: 3 gives "3", 12 gives "10+". A negative
     * count is clamped to "0".
     */
    fun handoffCount(count: Int): String = if (count >= 10) "10+" else maxOf(0, count).toString()

    /**
     * Four coarse buckets: 0 or less gives "0", 5 gives "1_9", 30 gives "10_49", 120 gives "50+".
     */
    fun handoffAnnotations(count: Int): String = when {
        count < 1 -> "0"
        count <= 9 -> "1_9"
        count <= 49 -> "10_49"
        else -> "50+"
    }

    /**
     * The student-upgrade prompt was shown. [source] is where eligibility came
     * from; [context] is where the prompt appeared.
     */
    fun upgradeShown(source: StudentUpgradeEligibility.Source, context: String) = signal(
        "Upgrade.shown",
        mapOf("source" to source.wire, "context" to context),
    )

    /** A student upgrade completed. A missing [source] is reported as `none`. */
    fun upgradePurchased(source: StudentUpgradeEligibility.Source?) = signal(
        "Upgrade.purchased",
        mapOf("source" to (source?.wire ?: "none")),
    )
    /**
     * Opening a paper failed. [reason] is a bounded bucket — never an error
     * string. [via] is where the open was started.
     *
     * [paperKey] counts each paper's failure only once; `null` counts every time.
     *
     * [cause] is which source ran out; when it is not given, `unreadable` counts as
     * `local` and every other reason as `other`.
     */
    fun paperOpenFailed(
        reason: String,
        via: OpenVia? = null,
        paperKey: String? = null,
        cause: OpenFailureCause? = null,
    ) {
        // Only the first failure per paper key is sent: add returns false when the key is already
        // present, so later failures for it return here. The set is never cleared, so a paper is
        // counted at most once for the life of this object.
        if (paperKey != null && !failedToOpen.add(paperKey)) return
        // An explicit cause always wins; the fallback uses an exact, case-sensitive match, so
        // "Unreadable" maps to OTHER.
        val counted = cause
            ?: if (reason == "unreadable") OpenFailureCause.LOCAL else OpenFailureCause.OTHER
        signal(
            "Paper.openFailed",
            buildMap {
                put("reason", reason)
                put("cause", counted.wire)
                // Leaving via out when null keeps the key absent, rather than sending an empty or
                // placeholder value.
                via?.let { put("via", it.wire) }
            },
        )
    }

    /**
     * A download failed. [reason] is a bounded bucket; [bulk] tells a multi-paper
     * download from a single one.
     */
    fun downloadFailed(reason: String, bulk: Boolean) = signal(
        "Download.failed",
        mapOf("reason" to reason, "bulk" to flag(bulk)),
    )

    /**
     * The open guide was shown for [cause].
     */
    fun openGuideShown(cause: OpenFailureCause, countsWebDavHint: Boolean = false) {
        // The guide event is sent before the optional hint, so both go out in that order when the
        // flag is set.
        signal("OpenGuide.shown", mapOf("cause" to cause.wire))
        // Optionally also counts as the WebDAV hint being shown.
        if (countsWebDavHint) WebDavHint.shown()
    }

    /**
     * Which guide row was chosen, and for what cause.
     */
    fun openGuideChosen(cause: OpenFailureCause, choice: OpenGuideChoice) = signal(
        "OpenGuide.chosen",
        mapOf("cause" to cause.wire, "choice" to choice.wire),
    )

    /**
     * Own-key setup moved. Shape only: [provider] is the provider id; [reason] is
     * reported on `failed` steps only.
     */
    fun ownKeySetup(
        step: OwnKeySetupStep,
        provider: String?,
        reason: OwnKeyMessage? = null,
    ) = signal(
        "OwnKey.setup",
        buildMap {
            put("step", step.wire)
            // Without a provider the key is left out rather than sent as null.
            provider?.let { put("provider", it) }
            // A reason passed with any other step is dropped, so only failed steps carry one.
            if (step == OwnKeySetupStep.FAILED) reason?.let { put("reason", it.wire) }
        },
    )

    /**
     * A related-papers search settled. [hits] is banded; [ready] and [source] tell
     * how the answer came about.
     */
    fun relatedSearched(hits: Int, ready: Boolean, source: RelatedSource) = signal(
        "Related.searched",
        mapOf(
            "hits" to UsageMeter.Band.count(hits),
            "ready" to flag(ready),
            "source" to source.wire,
        ),
    )

    /**
     * Related papers were unavailable. [reason] is a fixed bucket, never an
     * identifier.
     */
    fun relatedUnavailable(reason: RelatedUnavailable) =
        signal("Related.unavailable", mapOf("reason" to reason.wire))

    /**
     * A related paper was opened. [beside] is whether it opened beside the
     * current paper.
     */
    fun relatedOpened(beside: Boolean) =
        signal("Related.opened", mapOf("beside" to flag(beside)))

    /**
     * Handwriting was unavailable. [reason] is a fixed bucket.
     */
    fun handwritingUnavailable(reason: HandwritingUnavailable) =
        signal("Handwriting.unavailable", mapOf("reason" to reason.wire))

    // ── Updates ─────────────────────────────────────────────────────────────

    /**
     * An update prompt was answered: [level] is what was offered, [action] what
     * happened.
     */
    fun updatePrompted(level: UpdateLevel, action: UpdateAction) = signal(
        "Update.prompted",
        mapOf("level" to level.wire, "action" to action.wire),
    )

    /**
     * An update download finished. [outcome] and [reason] are bounded buckets;
     * the duration is banded and also sent as the raw seconds.
     */
    internal fun updateDownloaded(outcome: String, reason: String, seconds: Long) = signal(
        "Update.download",
        mapOf(
            "outcome" to outcome,
            "reason" to reason,
            "duration" to UsageMeter.Band.millis(seconds * 1000),
        ),
        floatValue = seconds.toDouble(),
    )
    /**
     * Cold-start time. Values outside (0, 60 s] are dropped.
     */
    fun coldStart(millis: Long) {
        // The duration parameter is banded; the raw millis go only as the float value.
        if (millis <= 0 || millis > 60_000) return
        // The lower bound excludes zero and negatives; 60_000 itself is kept, while 60_001 is
        // dropped.
        signal(
            "Perf.coldStart",
            mapOf("duration" to UsageMeter.Band.millis(millis)),
            floatValue = millis.toDouble(),
        )
    }


    /** What happened to an account. */
    enum class AccountAction(val wire: String) {
        /**
         * The wire strings go out as the account event's action value.
         */
        ADDED("added"),
        SWITCHED("switched"),
        REMOVED("removed"),
        PURCHASE_SHARED("purchase_shared"),
    }

    /**
     * Which input a command arrived through. The values are wires; they are
     * a stable contract.
     */
    enum class CommandVia(val wire: String) {
        /** A keystroke. */
        KEY("key"),
        /** A mouse button. */
        MOUSE_BUTTON("mouse_button"),
        /** The context menu. */
        CONTEXT_MENU("context_menu"),
        /** The menu bar. */
        MENU_BAR("menu_bar"),
    }

    /** What was carried onto this device with the email account. */
    enum class EmailCarried(val wire: String) {
        /**
         * The wire strings go out as the carried event's what value.
         */
        PURCHASE("purchase"),
        TRIAL("trial"),
    }

    /** Why an email sign-in step failed. */
    enum class EmailSignInFailure(val wire: String) {
        /**
         * Wire strings are the reason values; each failure has to fall into one of these fixed
         * buckets.
         */
        INVALID("invalid"),
        CODE_INVALID("code_invalid"),
        RATE_LIMITED("rate_limited"),
        MAIL_UNAVAILABLE("mail_unavailable"),
        NETWORK("network"),
        UNKNOWN("unknown"),
    }

    /** Where an email sign-in started. */
    enum class EmailSignInOrigin(val wire: String) {
        /**
         * The same origin value is sent on every sign-in event of one flow.
         */
        TRIAL("trial"),
        PURCHASE("purchase"),
        CARRY("carry"),
    }

    /** The email sign-in step. */
    enum class EmailSignInStep(val wire: String) {
        /**
         * The step is named on failed and cancelled events.
         */
        EMAIL("email"),
        CODE("code"),
    }

    /**
     * How a keybind edit went — the string is the wire value.
     */
    enum class RemapKind(val wire: String) {
        /** A single entry was re-bound to a different key. */
        SET("set"),
        /** An entry was unbound. */
        CLEARED("cleared"),
        /** One entry back to its default. */
        RESET("reset"),
        /** Every entry back to defaults. */
        RESET_ALL("reset_all"),
    }
}

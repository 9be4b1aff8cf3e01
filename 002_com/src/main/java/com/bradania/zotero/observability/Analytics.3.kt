package com.bradania.zotero.observability

import com.bradania.zotero.sync.SyncFailureStatus

@Suppress("TooManyFunctions")
object Analytics {
    /** What an export produced. */
    enum class ExportKind(val wire: String) {
        PACKAGE("package"),
        ARCHIVE("archive"),
        FIGURES("figures"),
        SECTIONS("sections"),
        THEME_MARKDOWN("theme_markdown"),
        THEME_DOCX("theme_docx"),
        THEME_ZOTERO("theme_zotero"),
    }

    /** How much an export covered. */
    enum class ExportScope(val wire: String) { PAPER("paper"), CARD("card"), BATCH("batch"), LIBRARY("library") }

    /** Where a purchase was made. */
    enum class Store(val wire: String) { APP_STORE("app_store"), PLAY("play"), PADDLE("paddle") }

    /** Which sync rail ran. */
    enum class SyncScope(val wire: String) { ANNOTATIONS("annotations"), LIBRARY("library"), INK("ink") }

    /** What started a sync pass. */
    enum class SyncTrigger(val wire: String) { OPEN("open"), MANUAL("manual"), BACKGROUND("background"), LEAVE("leave"), RETRY("retry"), EDIT("edit") }

    /**
     * Why a pass did not finish. `UNKNOWN` covers failures that fit no other reason.
     */
    enum class FailureReason(val wire: String) {
        NOT_CONFIGURED("not_configured"),
        UNSIGNED("unsigned"),
        UNBOUND("unbound"),
        NETWORK("network"),
        AUTH("auth"),
        CANCELLED("cancelled"),
        REJECTED("rejected"),
        UNKNOWN("unknown"),
        /**
         * The trailing semicolon ends the constants so the member below can follow.
         */
        ;

        /** Network, cancelled and rejected failures alone do not justify a crash report. */
        internal val reasonAloneWarrantsCrashReport: Boolean
            get() = this != NETWORK && this != CANCELLED && this != REJECTED
    }

    /**
     * A Zotero theme export. The outcome words are recorded as given.
     */
    fun themeZoteroExported(
        outcome: String,
        tag: Boolean,
        collection: Boolean,
    ) {
        // The outcome string is sent unchanged, so a change of wording by the caller shows up as a
        // new value.
        signal(
            "Export.completed",
            mapOf(
                "kind" to ExportKind.THEME_ZOTERO.wire,
                "outcome" to outcome,
                "tag" to flag(tag),
                "collection" to flag(collection),
            ),
        )
        // Shares the Export.completed event name with exportCompleted, so both land in the same
        // stream, told apart by kind.
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    /**
     * The Zotero theme check ran. The outcome words are recorded as given.
     */
    fun themeZoteroChecked(outcome: String) {
        signal("Theme.zoteroChecked", mapOf("outcome" to outcome))
    }

    /**
     * Counts are sent as bands. Every export also reaches the first-export milestone.
     */
    fun exportCompleted(
        kind: ExportKind,
        scope: ExportScope? = null,
        papers: Int? = null,
        items: Int? = null,
        empty: Boolean? = null,
        copied: Boolean? = null,
    ) {
        signal(
            "Export.completed",
            buildMap {
                put("kind", kind.wire)
                scope?.let { put("scope", it.wire) }
                // Only the band goes out, never the exact number.
                papers?.let { put("papers", UsageMeter.Band.count(it)) }
                items?.let { put("items", UsageMeter.Band.count(it)) }
                empty?.let { put("empty", flag(it)) }
                copied?.let { put("copied", flag(it)) }
            },
        )
        // Reached on every call, whatever the scope, counts or the empty flag say.
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    fun paywallDismissed(
        context: String,
        gate: PaywallGate? = null,
    ) {
        purchase(
            "Purchase.paywallDismissed",
            buildMap {
                put("context", context)
                gate?.let { put("gate", it.wire) }
            },
        )
    }

    /**
     * The wire words are part of the event data; renaming one splits the recorded history.
     */
    enum class TrialExpirySeen(val wire: String) {
        OPEN("open"),
        LATER("later"),
    }

    fun trialStarted() {
        purchase("Purchase.trialStarted")
    }

    fun trialExpired(seen: TrialExpirySeen) {
        purchase("Purchase.trialExpired", mapOf("seen" to seen.wire))
    }

    /**
     * Unlike [paywallDismissed], also carries the facts about why the paywall came up.
     */
    fun paywallShown(
        context: String,
        gate: PaywallGate? = null,
    ) {
        purchase(
            "Purchase.paywallShown",
            buildMap {
                put("context", context)
                gate?.let { put("gate", it.wire) }
                // Added after context and gate, so any fact returned under the key "context" or
                // "gate" replaces the value put just above.
                putAll(paywallCameUp(context, gate))
            },
        )
    }

    /**
     * Without a `source` the event carries no facts.
     */
    fun purchaseCompleted(
        source: Store? = null,
        trialStartedAt: Long? = null,
    ) {
        // trialStartedAt is only read when a source is given; without one it is dropped.
        purchase("Purchase.completed", source?.let { completedFacts(it, trialStartedAt) } ?: emptyMap())
    }

    fun purchaseFailed(
        kind: String,
        failure: PurchaseFailure,
        product: String? = null,
        gate: PaywallGate? = null,
    ) {
        purchase(
            "Purchase.failed",
            buildMap {
                put("kind", kind)
                put("reason", failure.reason.wire)
                // Optional keys are left out rather than sent as null, so a missing detail,
                // product or gate has no key.
                failure.detail?.let { put("detail", it) }
                product?.let { put("product", it) }
                gate?.let { put("gate", it.wire) }
            },
        )
    }

    enum class RestoreOutcome(val wire: String) { RESTORED("restored"), NOTHING("nothing"), FAILED("failed") }

    fun purchaseRestored(outcome: RestoreOutcome) {
        purchase("Purchase.restored", mapOf("outcome" to outcome.wire))
    }

    /**
     * `outcome` tells a sweep that finished from one that stopped early; `fixed` is sent as a band.
     */
    fun sortIndexSwept(
        fixed: Int,
        completed: Boolean,
    ) {
        signal(
            "SortIndex.swept",
            mapOf("fixed" to UsageMeter.Band.count(fixed), "outcome" to if (completed) "completed" else "stopped_early"),
        )
    }

    /** Counts are sent as bands. */
    fun syncSucceeded(
        scope: SyncScope? = null,
        trigger: SyncTrigger? = null,
        counts: SyncCounts? = null,
    ) {
        signal(
            "Sync.succeeded",
            buildMap {
                scope?.let { put("scope", it.wire) }
                trigger?.let { put("trigger", it.wire) }
                // All four counts are sent together or none at all.
                counts?.let {
                    put("pulled", UsageMeter.Band.count(it.pulled))
                    put("pushed", UsageMeter.Band.count(it.pushed))
                    put("conflicts", UsageMeter.Band.count(it.conflicts))
                    put("pending", UsageMeter.Band.count(it.pending))
                }
            },
        )
        // Library metadata passes do not count toward the first-sync milestone.
        if (scope != SyncScope.LIBRARY) Milestones.reach(Milestones.Step.FIRST_SYNC)
    }

    fun syncFailed(
        reason: FailureReason,
        scope: SyncScope? = null,
        trigger: SyncTrigger? = null,
        status: SyncFailureStatus? = null,
    ) {
        signal(
            "Sync.failed",
            buildMap {
                put("reason", reason.wire)
                scope?.let { put("scope", it.wire) }
                trigger?.let { put("trigger", it.wire) }
                status?.let { put("status", it.wire) }
            },
        )
    }

    fun syncFailed(
        failure: SyncFailure,
        scope: SyncScope? = null,
        trigger: SyncTrigger? = null,
    ) {
        // The failure's status is forwarded as given; a null status leaves the key out.
        syncFailed(failure.reason, scope, trigger, failure.status)
    }

    fun syncFailed(
        error: Throwable,
        scope: SyncScope? = null,
        trigger: SyncTrigger? = null,
    ) {
        // The reason and status come from SyncFailure.of, so the mapping from exception to reason
        // lives there.
        syncFailed(SyncFailure.of(error), scope, trigger)
    }

    fun syncCompleted(
        pushFailures: Int,
        permanentPushFailures: Int,
        scope: SyncScope? = null,
        trigger: SyncTrigger? = null,
        counts: SyncCounts? = null,
        linePushFailures: Int = 0,
        firstPushStatus: SyncFailureStatus? = null,
    ) {
        // The choice between success and failure rests on push counts alone; the same call reports
        // either Sync.succeeded or Sync.failed, never both.
        val failure = syncOutcomeFailure(pushFailures, permanentPushFailures, linePushFailures, firstPushStatus)
        if (failure == null) syncSucceeded(scope, trigger, counts) else syncFailed(failure, scope, trigger)
    }

    fun syncOutcome(
        pushFailures: Int,
        permanentPushFailures: Int,
    ): FailureReason? =
        when {
            // Permanent failures are checked first, so a pass with any permanent failure reads as
            // REJECTED even when transient failures also happened.
            permanentPushFailures > 0 -> FailureReason.REJECTED
            pushFailures > 0 -> FailureReason.UNKNOWN
            else -> null
        }

    /**
     * Transient push failures read as network trouble when all of them were line-level push failures.
     */
    fun syncOutcomeFailure(
        pushFailures: Int,
        permanentPushFailures: Int,
        linePushFailures: Int = 0,
        firstPushStatus: SyncFailureStatus? = null,
    ): SyncFailure? =
        when (syncOutcome(pushFailures, permanentPushFailures)) {
            null -> null
            // A rejected outcome carries no status, so firstPushStatus is dropped here.
            FailureReason.REJECTED -> SyncFailure(FailureReason.REJECTED)
            else -> SyncFailure(
                if (linePushFailures >= pushFailures - permanentPushFailures) FailureReason.NETWORK else FailureReason.UNKNOWN,
                firstPushStatus ?: SyncFailureStatus.PARTIAL,
            )
        }
}

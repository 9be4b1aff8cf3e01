package com.bradania.mendeley.billing

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

object BillingStore {
    /** Tracks upgrades the server has ruled out for this user. */
    private val upgrade: StudentUpgradeEligibility = StudentUpgradeEligibility()

    /** Copies text to the system clipboard; true if the clipboard accepted it. */
    private val DEFAULT_COPY: (String) -> Boolean = { text ->
        runCatching {
            // The owner argument is null, so no callback arrives when another app later replaces
            // the clipboard contents.
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        }.isSuccess
    }

    /** Records an upgrade the server rejected as not eligible. */
    private val onBuyUpgradeRejected: (String, EntitlementServer.Failure.Rejected) -> Unit = { id, e ->
        if (e.code == "upgrade_not_eligible") {
            // Only this rejection code marks the upgrade as ruled out; any other rejection leaves
            // the eligibility record unchanged.
            upgrade.noteNotEligible(id)
        }
    }

    /** Checkout rejections need no extra handling. */
    private val onOpenCheckoutRejected: (String, EntitlementServer.Failure.Rejected) -> Unit = { _, _ -> }

    /**
     * The sign-in bearer token as a suspending callback, plus an optional
     * callback that yields a refreshed token.
     */
    private class Bearer(
        val token: suspend () -> String?,
        val refreshed: (suspend () -> String?)?,
    )

    /** The operation currently in flight. */
    enum class Busy { STARTING_TRIAL, OPENING_CHECKOUT, AWAITING_PURCHASE, RESTORING, SHARING }

    /**
     * Private to this object, so it is thrown and caught only within it and never reaches callers.
     */
    private class OlderSessionRefused : Exception()

    /** Why a button press produced no purchase. */
    enum class Problem {
        /**
         * Shared with RestoreOutcome and ShareOutcome, so signing in is reported the same way
         * across purchase, restore and share.
         */
        NEEDS_SIGN_IN,
        OFFLINE,
        TRIAL_FAILED,
        CHECKOUT_UNAVAILABLE,
        ALREADY_OWNED,
        BROWSER,
        NOT_CONFIRMED,
    }

    /** How often to check for a completed purchase, and for how long in total. */
    data class PurchasePoll(
        val intervalMillis: Long = 5_000L,
        /** 20 minutes. */
        val limitMillis: Long = 20 * 60_000L,
    )

    /** Every outcome a restore can land on. */
    enum class RestoreOutcome {
        RESTORED,
        NOTHING_TO_RESTORE,
        NEEDS_SIGN_IN,
        OFFLINE,
    }

    /**
     * The share set for a source the signed-in account owns. [remaining] is
     * clamped at zero so it never goes negative.
     */
    class ShareOffer(val sourceId: String, val used: Int, val limit: Int, val targets: List<String>) {
        /**
         * For example, limit 3 with used 5 gives 0 rather than -2, so callers never see a negative
         * count.
         */
        val remaining: Int get() = (limit - used).coerceAtLeast(0)
    }

    /** Every way a share can turn out. */
    enum class ShareOutcome {
        SHARED,
        LIMIT_REACHED,
        ALREADY_OWNED,
        NOT_SHAREABLE,
        NEEDS_SIGN_IN,
        OFFLINE,
    }
}

package com.bradania.zotero.help

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.mendeley.help.HintEnv
import com.bradania.mendeley.help.HintStore

/**
 * Pacing policy for hints, kept free of Compose and of any UI callback so it
 * can be tested as plain logic against an injectable clock (and an in-memory
 * [HintStore]).
 *
 * The shape is a guarded queue with three parts:
 *
 * - **Gates** ([canShow]) are consulted before anything is offered and defer a
 *   hint rather than cancel it: nothing is marked seen, so it can surface
 *   later, once its gate opens.
 * - **Pacing** allows one hint on screen at a time, caps hints per launch
 *   ([MAX_PER_LAUNCH]) and enforces a quiet gap ([GAP_MILLIS]) between closing
 *   one hint and offering the next.
 * - A shown hint is **one-shot** per identity; closing it commits it to the
 *   [HintStore], as does the "feature used" signal.
 *
 * Not thread-safe.
 */
class HintRules(
    private val store: HintStore,
    private val now: () -> Long = { android.os.SystemClock.elapsedRealtime() },
) {
    /** Clock origin for this launch: the minimum-age gate measures from here. */
    private val launchedAt: Long = now()

    // Null until a shown hint closes this launch, so the quiet gap never delays the first hint.
    private var lastClosedAt: Long? = null

    /** Number of hints shown during this launch. */
    var shownThisLaunch = 0
        private set

    /** Identity of the hint currently on screen, if any. */
    var showing: HintId? = null
        private set

    /** The global kill switch for hints. */
    var disabled: Boolean
        get() = store.disabled
        set(value) { store.disabled = value }

    /** Whether [id] has already been marked seen. */
    fun isDone(id: HintId): Boolean = id.key in store.seen

    /**
     * Whether [id] may be offered right now against the current [env]. False
     * means *defer* — callers must not mark a hint seen based on this.
     */
    fun canShow(id: HintId, env: HintEnv): Boolean {
        // A hint already seen, or the kill switch being on, refuses before the other gates;
        // neither changes with time the way the remaining gates do.
        if (disabled || isDone(id)) return false
        // Capability gate: an edition without a library account never offers
        // a hint that needs one.
        if (id.needsLibraryAccount &&
            !BradaniaEdition.current.hasLibraryAccount) return false
        // UI-state gates come from the caller's env snapshot, so they are re-evaluated on every
        // call and carry no state here.
        if (!env.onboardingDone || env.blockingUi || env.userBusy || env.whatsNewShownThisLaunch) return false
        // One hint at a time: while showing is set, every id is refused, including the one already
        // on screen.
        if (showing != null || shownThisLaunch >= MAX_PER_LAUNCH) return false

        // The clock is read once so the settle and gap checks compare against the same instant.
        val nowMs = now()
        // Minimum app-open age: no hint right after launch.
        if (nowMs - launchedAt < SETTLE_MILLIS) return false
        // Quiet gap since the last hint closed.
        val closedAt = lastClosedAt
        // Example: a hint closed at 100_000 ms keeps the next one out until 160_000 ms.
        if (closedAt != null && nowMs - closedAt < GAP_MILLIS) return false
        return true
    }

    /** [id] is the hint now on screen. Counts against the per-launch cap. */
    fun shown(id: HintId) {
        // Only the per-launch cap and showing change here; the seen mark waits for closed or
        // featureUsed.
        showing = id
        shownThisLaunch += 1
    }

    /** The hint was closed: marks it seen and, if it was on screen, starts the gap. */
    fun closed(id: HintId) {
        // Marked seen even when id is not the hint on screen, so closing an unshown hint still
        // commits it.
        store.markSeen(id.key)
        // Only closing the hint on screen frees the slot and starts the gap; a stale id leaves the
        // current hint in place.
        if (showing == id) {
            showing = null
            lastClosedAt = now()
        }
    }

    /**
     * Roll back a [shown] whose presentation never actually completed. Nothing
     * is marked seen, the per-launch count is given back and the gap is not
     * started, so the hint can still be offered later.
     */
    fun withdrawn(id: HintId) {
        // A withdraw for a hint that is not on screen is ignored, so the count is never given back
        // twice.
        if (showing != id) return
        showing = null
        // Clamped so the count never drops below zero.
        shownThisLaunch = (shownThisLaunch - 1).coerceAtLeast(0)
    }

    /**
     * The user reached the feature [id]'s tip points at. Using it counts as
     * seen: the hint is committed (so it is never re-offered), and if it was on
     * screen, its dismissal starts the gap the same way [closed] does.
     */
    fun featureUsed(id: HintId) {
        // On screen, this goes through closed so the gap starts; otherwise it only commits the
        // mark, and skips a store write when already seen.
        if (showing == id) closed(id) else if (!isDone(id)) store.markSeen(id.key)
    }

    /** Clears every seen mark so hints can be offered again. */
    fun resetAll() = store.clearSeen()

    // Pacing constants; SETTLE_MILLIS and GAP_MILLIS are compared against the injected clock in
    // milliseconds.
    companion object {
        /** At most two hints per launch. */
        const val MAX_PER_LAUNCH = 2

        /** Quiet gap between one hint closing and the next appearing. */
        const val GAP_MILLIS = 60_000L

        /** Minimum age of this app-open before any hint may appear. */
        const val SETTLE_MILLIS = 5_000L

        /**
         * Whether the reading-mode hint may be offered: once a paper has been
         * opened at least twice, or on a surface that has no reading-mode entry.
         */
        fun offersReadingModeHint(openCount: Int, onFreeSurface: Boolean): Boolean =
            openCount >= 2 || onFreeSurface
    }
}

package com.bradania.mendeley.help

/**
 * The help-hint gate.
 * Everything that decides whether a hint may show sits here, with no UI.
 *
 * Any one of these reasons is enough to stay quiet:
 *  - hints were turned off
 *  - this hint was already done
 *  - onboarding is not finished
 *  - a blocking UI is up
 *  - the user is busy
 *  - the "what's new" screen was shown this launch
 *  - another hint is already showing
 *  - we have shown two hints this launch already
 *  - we are still within the settle time after launch
 *  - we are still within a minute of the last hint we closed
 */
class HintRules(
    private val store: HintStore,
    /** Clock, injectable for tests. */
    private val now: () -> Long = { System.currentTimeMillis() }
) {

    companion object {
        /** The most hints we ever show in a single launch. */
        const val MAX_PER_LAUNCH = 2

        /** The quiet minute between two hints. */
        const val GAP_MILLIS = 60_000L

        /** How long after launch before any hint may show. */
        const val SETTLE_MILLIS = 5_000L

        /**
         * Should we offer the "turn on reading mode" hint for a paper?
         * Yes once the user has opened at least two papers, or when on a free surface.
         */
        fun offersReadingModeHint(openCount: Int, onFreeSurface: Boolean): Boolean =
            openCount >= 2 || onFreeSurface
    }

    // Read once at construction, so the settle time runs from when these rules were built.
    private val launchedAt = now()

    /** When the last hint was dismissed (the gap starts here). */
    private var lastClosedAt: Long? = null

    /** How many hints this launch has shown. */
    var shownThisLaunch = 0
        private set

    /** The hint on screen right now, if any. */
    var showing: HintId? = null
        private set

    // Backed by the store, so turning hints off persists beyond this instance.
    var disabled: Boolean
        get() = store.disabled
        set(value) {
            store.disabled = value
        }

    fun isDone(id: HintId): Boolean = id.key in store.seen

    /** May [id] show right now? */
    fun canShow(id: HintId, env: HintEnv): Boolean {
        if (disabled) return false
        if (isDone(id)) return false
        if (!env.onboardingDone) return false
        if (env.blockingUi) return false
        if (env.userBusy) return false
        if (env.whatsNewShownThisLaunch) return false
        if (showing != null) return false
        if (shownThisLaunch >= MAX_PER_LAUNCH) return false
        // One clock read serves both the settle and gap checks, so they judge the same instant.
        val t = now()
        // Hold off for a moment after launch.
        if (t - launchedAt < SETTLE_MILLIS) return false
        val last = lastClosedAt
        // Only a dismissal sets lastClosedAt, so a withdrawn hint never starts the gap.
        if (last != null && t - last < GAP_MILLIS) return false
        return true
    }

    /**
     * The coordinator is about to put [id] up.
     * Count it and take the hint slot for its whole visibility.
     */
    fun shown(id: HintId) {
        // The caller is expected to have just passed canShow; nothing here rechecks the slot or
        // the count.
        showing = id
        shownThisLaunch++
    }

    /** [id] was dismissed: mark it seen and, if it held the slot, free it and
     *  start the minute gap. */
    fun closed(id: HintId) {
        // Marked seen even when another hint holds the slot, and then the slot and gap stay as
        // they are.
        store.markSeen(id.key)
        if (showing == id) {
            showing = null
            lastClosedAt = now()
        }
    }

    /** The coordinator is pulling [id] down without dismissing it. Roll back only
     *  what it caused: free the slot, drop the per-launch count, but leave
     *  lastClosedAt untouched (no dismissal happened, so no minute gap starts).
     *  Does not add to seen, since the user did not dismiss. */
    fun withdrawn(id: HintId) {
        // A hint that does not hold the slot was never counted here, so there is nothing to roll
        // back.
        if (showing != id) return
        showing = null
        // Clamped so the count cannot go below zero.
        shownThisLaunch = (shownThisLaunch - 1).coerceAtLeast(0)
    }

    /** The user reached the feature on their own. If its hint was up, close it
     *  (which starts the minute gap); otherwise mark it seen. */
    fun featureUsed(id: HintId) {
        if (showing == id) {
            // Going through closed marks it seen and also frees the slot and starts the minute
            // gap.
            closed(id)
        } else if (!isDone(id)) {
            store.markSeen(id.key)
        }
    }

    /** Clear the done list. The disabled flag stays as it is. */
    fun resetAll() = store.clearSeen()
}

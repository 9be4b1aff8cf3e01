package com.bradania.zotero.zotero

/**
 * Measures how long the sign-in page was on screen, in milliseconds.
 *
 * The default clock reads `System.nanoTime()`, which is monotonic; every use is a difference, so
 * its origin does not matter.
 */
class SignInPageClock(private val now: () -> Long = { System.nanoTime() / 1_000_000 }) {
    private var shownAt: Long? = null
    private var endedAt: Long? = null
    private var unknown = false

    /** The page was shown: start (or restart) the clock. */
    @Synchronized
    fun shown() {
        shownAt = now()
        endedAt = null
        unknown = false
    }

    /**
     * The page went away: stop the clock. Only the first end after [shown] counts, and nothing is
     * recorded once the page has been forgotten.
     */
    @Synchronized
    fun ended() {
        // A second ended without a new shown is ignored, so the first end time is kept.
        if (shownAt != null && endedAt == null && !unknown) endedAt = now()
    }

    /**
     * The shown page is not this clock's to measure: [millis] reports `null` until the next
     * [shown] or [reset].
     */
    @Synchronized
    fun forget() {
        // shownAt is kept, but millis stays null until shown or reset clears the flag.
        unknown = true
    }

    /** Back to the state of a fresh clock: no page shown. */
    @Synchronized
    fun reset() {
        shownAt = null
        endedAt = null
        unknown = false
    }

    /**
     * Whole milliseconds the page has been open (so far), or `null` when no page was shown or it
     * was forgotten. An open page measures to now.
     */
    @Synchronized
    fun millis(): Long? {
        val start = shownAt ?: return null
        if (unknown) return null
        // While the page is still open the result grows with each call.
        val end = endedAt ?: now()
        // Clamped so an injected clock that steps backwards never yields a negative duration; with
        // shown at 1000 and now at 1250 this gives 250.
        return (end - start).coerceAtLeast(0)
    }
}

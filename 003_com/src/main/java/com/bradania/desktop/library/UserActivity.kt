package com.bradania.desktop.library

import kotlinx.coroutines.delay

/**
 * Shared "is the person present right now?" signal, fed by input
 * handlers through [note].
 *
 * Background work polls it to yield to the user: [isActive] reports
 * recent input, and [awaitPause] suspends until a [QUIET_MILLIS] gap
 * without input has passed.
 */
object UserActivity {
    const val QUIET_MILLIS = 400L

    @Volatile
    private var lastNanos: Long = 0L

    /** Feeds the signal. Cheap on purpose, as it runs on every input event. */
    fun note() {
        lastNanos = System.nanoTime()
    }

    fun isActive(quietMillis: Long = QUIET_MILLIS): Boolean {
        val last = lastNanos
        // Zero means no input has been noted yet, so a fresh start never counts as active. Nanos
        // are compared by difference, as nanoTime has no fixed origin.
        return last != 0L && (System.nanoTime() - last) < quietMillis * 1_000_000L
    }

    /**
     * Suspends until [quietMillis] elapse with no new activity, polling
     * in steps of the remaining quiet time (at least 10ms).
     */
    suspend fun awaitPause(quietMillis: Long = QUIET_MILLIS) {
        while (isActive(quietMillis)) {
            val remainingMillis = quietMillis - ((System.nanoTime() - lastNanos) / 1_000_000L)
            // Sleeps the rest of the quiet window, at least 10ms so a nearly expired window does
            // not spin; the loop rechecks since new input may arrive meanwhile.
            delay(remainingMillis.coerceIn(10L, quietMillis))
        }
    }
}

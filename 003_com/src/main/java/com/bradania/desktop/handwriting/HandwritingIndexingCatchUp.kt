package com.bradania.desktop.handwriting

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

/**
 * Bounded catch-up: sweep a budget per pass and wait [gap] between passes.
 * Returns when a pass is not cut off, a pass fails, or [allowed] turns false.
 * Cancellation propagates.
 */
internal suspend fun HandwritingIndexing.catchUp(
    scope: CoroutineScope,
    allowed: () -> Boolean,
    gap: Long,
    profileId: () -> String,
    budgetPerPass: Int,
) {
    // allowed() is checked before every pass, the first included, so a false value means no sweep
    // runs at all.
    while (scope.isActive && allowed()) {
        val summary = try {
            sweep(profileId(), budgetPerPass)
        } catch (e: CancellationException) {
            // Rethrown before the Throwable catch below so cancellation is never swallowed as a
            // failed pass.
            throw e
        } catch (e: Throwable) {
            // Only the exception class name is logged, not its message.
            Log.w("BradaniaHandwriting", "handwriting pass failed: ${e::class.simpleName}")
            return
        }
        // A pass that finished within its budget means nothing is left, so no delay follows.
        if (!summary.cutOff) return
        // More to do: wait, then sweep again.
        delay(gap)
    }
}

package com.bradania.desktop.handwriting

import android.util.Log
import com.bradania.zotero.handwriting.HandwritingIndexer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

/**
 * Runs successive bounded passes while each pass is cut off, with [gap]
 * between passes. [allowed] is checked before each pass; a pass that ends
 * not-cut-off means nothing is left.
 */
internal suspend fun catchUpPasses(
    scope: CoroutineScope,
    allowed: () -> Boolean,
    gap: Long,
    indexing: HandwritingIndexing,
    profileId: () -> String,
    budgetPerPass: Int,
) {
    // Cancellation of scope or a false allowed() stops before the next pass starts, never midway.
    while (scope.isActive && allowed()) {
        // A failed pass is logged and ends the catch-up; cancellation is rethrown.
        val pass: HandwritingIndexer.Summary = runCatching { indexing.sweep(profileId(), budgetPerPass) }.getOrElse { e ->
            if (e is CancellationException) throw e
            // Only the exception class is logged, never its message.
            Log.w(TAG, "handwriting pass failed: ${e::class.simpleName}")
            // Yielding null makes the elvis break out, ending the catch-up after a failure.
            null
        } ?: break
        // The gap is waited only between passes; the delay is cancellable, so cancellation can end
        // the wait.
        if (pass.cutOff) delay(gap) else break
    }
}

private const val TAG = "BradaniaHandwriting"

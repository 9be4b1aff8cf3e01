package com.bradania.mendeley.handwriting

import android.content.Context
import android.util.Log

/**
 * The one-shot catch-up: a full sweep of the library within [budget].
 * A failure is logged and otherwise ignored.
 */
internal suspend fun catchUpOncePerLaunch(app: Context, budget: Int) {
    // Catching Throwable keeps a failed sweep from ending the caller, including errors as well as
    // exceptions.
    try {
        HandwritingIndexer.sweep(app, budget)
    } catch (t: Throwable) {
        Log.w("BradaniaHandwriting", "catch-up failed", t)
    }
}

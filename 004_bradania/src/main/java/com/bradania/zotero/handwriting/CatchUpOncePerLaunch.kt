package com.bradania.zotero.handwriting

import android.content.Context
import android.util.Log

/**
 * Runs one catch-up sweep over the active library's handwriting.
 */
internal suspend fun catchUpOncePerLaunch(app: Context, budget: Int) {
    // A failed sweep is only logged.
    runCatching { HandwritingIndexer.sweep(app, budget) }
        .onFailure { Log.w("BradaniaHandwriting", "catch-up failed", it) }
}

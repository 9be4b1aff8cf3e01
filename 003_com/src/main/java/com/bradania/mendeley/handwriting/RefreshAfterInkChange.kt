package com.bradania.mendeley.handwriting

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.delay

/**
 * Waits four seconds after an ink change, then refreshes the document's
 * handwriting index. A failure is logged and otherwise ignored.
 */
internal suspend fun refreshAfterInkChange(app: Context, pdf: File) {
    // The delay runs outside the try, so cancellation during the wait still propagates. Only the
    // refresh itself is guarded.
    delay(4_000)
    try {
        HandwritingIndexer.refresh(app, pdf)
    } catch (t: Throwable) {
        Log.w("BradaniaHandwriting", "refresh failed", t)
    }
}

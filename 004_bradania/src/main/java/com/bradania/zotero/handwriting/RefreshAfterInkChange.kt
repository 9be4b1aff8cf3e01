package com.bradania.zotero.handwriting

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.delay

/**
 * Waits four seconds after an ink change, then re-indexes the PDF's
 * handwriting. A failed refresh is only logged.
 */
suspend fun refreshAfterInkChange(app: Context, pdf: File) {
    // The four-second wait runs before the refresh, so the re-index sees the ink as it stands
    // after the pause.
    delay(4_000)
    runCatching { HandwritingIndexer.refresh(app, pdf) }
        .onFailure { Log.w("BradaniaHandwriting", "refresh failed", it) }
}

/*
 * Runs one recognition pass for a cache key, turning any exception other than cancellation into a
 * Failed finish and a null result.
 */
package com.bradania.zotero.pdf.ocr

import java.util.concurrent.CancellationException

/** Opens the page source once and closes it however recognition ends. */
private suspend fun OcrLayerCache.runJob(
    source: () -> OcrPageSource,
    key: String,
    token: Any,
    store: OcrStore,
): OcrTextLayer? {
    var opened: OcrPageSource? = null
    return try {
        opened = source()
        recognize(key, token, store, opened)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown, so a cancelled job is not recorded as Failed.
        throw cancelled
    } catch (e: Exception) {
        finish(key, token, cached(key), OcrStatus.Failed)
        null
    } finally {
        opened?.close()
    }
}

package com.bradania.desktop.ui

import com.bradania.desktop.auth.browse

/**
 * The open-URL action. Opens in the system browser, swallowing launch failure
 * (best-effort; a bad URL just doesn't open).
 */
fun openUrlAction(url: String) {
    // Failure is discarded; the caller gets no signal whether anything opened.
    runCatching { browse(url) }
}

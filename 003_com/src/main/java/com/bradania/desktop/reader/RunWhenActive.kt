package com.bradania.desktop.reader

/**
 * Runs the translation paint only when [active] is true; an inactive flip does nothing.
 */
internal suspend fun ReaderTranslationPaint.runWhenActive(active: Boolean) {
    // A false flag skips run entirely.
    if (active) run()
}

package com.bradania.desktop.reader

/**
 * Keeps the translation paint in step with the twin: on the mirror pane the
 * engine's paint becomes the reader's paint source while the twin is shown;
 * otherwise the twin flag is passed on to the paint already made.
 */
internal class TwinPaintSync(private val state: ReaderState) {
    /** A signal: whether the twin is showing, whether this is the mirror, and the engine. */
    suspend operator fun invoke(signal: Triple<Boolean, Boolean, ReaderTranslationPaint?>) {
        // Only the mirror pane takes the engine's paint; the other pane keeps its own paint and
        // just learns the flag.
        val (twinShown, mirror, engine) = signal
        if (mirror) {
            // Clearing to null when the twin hides stops the mirror from painting with the
            // engine's paint.
            state.translationPaintSource = if (twinShown) engine else null
        } else {
            state.translationPaintMade?.twinShown = twinShown
        }
    }
}

package com.bradania.desktop.reader

import com.bradania.zotero.observability.Analytics

/** Forwards each landed paragraph's translation engine to the paint. */
internal class ReaderTranslationPaintSessionCallback(
    private val paint: ReaderTranslationPaint,
) : (Analytics.TranslationEngine) -> Unit {
    /**
     * Called by the session once per landed paragraph, with the engine that produced it.
     */
    override fun invoke(engine: Analytics.TranslationEngine) = paint.paragraphLanded(engine)
}

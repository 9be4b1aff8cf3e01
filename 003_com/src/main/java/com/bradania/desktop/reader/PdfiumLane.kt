package com.bradania.desktop.reader

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element marking a PDFium read by the lane it runs in;
 * [Key.background] marks background work.
 */
class PdfiumLane private constructor(val background: Boolean) : AbstractCoroutineContextElement(Key) {

    /**
     * Only the background lane is reachable here; the view lane has no shared instance.
     */
    companion object Key : CoroutineContext.Key<PdfiumLane> {
        val background = PdfiumLane(true)
    }

    override fun toString() = if (background) "PdfiumLane.Background" else "PdfiumLane.View"
}

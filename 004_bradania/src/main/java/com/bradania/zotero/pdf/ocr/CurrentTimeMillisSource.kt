package com.bradania.zotero.pdf.ocr

/** Epoch-millis clock backed by [System.currentTimeMillis]. */
internal object CurrentTimeMillisSource : () -> Long {
    /**
     * Reads the wall clock, so values can jump if the system time changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}

/*
 * Opens a PDF in the core, from bytes or from a file path, and wraps the resulting handle in a
 * CorePdfDocument. Both paths go through adopt, so the presence check and the positive-handle rule
 * apply to each in the same way.
 */
package com.bradania.mendeley.core

import java.io.File

/** Entry to the content core for PDFs: is the core here, and what did it
 *  say. Callers hold at most this and [CorePdfDocument]. */
object CorePdf {

    /** The core's document handle over [bytes], or null when the core is
     *  absent or declined them. */
    fun open(bytes: ByteArray): CorePdfDocument? =
        adopt { BradaniaCore.pdfOpen(bytes) }

    /** The same, over a file by path. */
    fun open(file: File): CorePdfDocument? =
        adopt { BradaniaCore.pdfOpenPath(file.path) }

    /**
     * Without the core's entry points, open is never called. A handle of zero or below means the
     * core declined.
     */
    internal inline fun adopt(open: () -> Long): CorePdfDocument? {
        if (!CoreEntryPoints.present) return null
        val handle = open()
        return if (handle > 0) CorePdfDocument(handle) else null
    }
}

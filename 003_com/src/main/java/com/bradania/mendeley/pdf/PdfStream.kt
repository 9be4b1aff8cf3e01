package com.bradania.mendeley.pdf

import java.io.ByteArrayOutputStream

/**
 * A PDF stream whose raw (still-encoded) data is a byte range in the original file.
 */
class PdfStream(val dict: PdfDict, val dataStart: Int, val length: Int) : PdfObj() {
    /**
     * Only the byte range into the source file is held, so there is no data here to re-emit.
     */
    override fun write(out: ByteArrayOutputStream) = throw UnsupportedOperationException("streams are not rewritten")
}

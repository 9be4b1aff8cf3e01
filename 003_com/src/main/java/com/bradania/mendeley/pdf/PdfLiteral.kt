package com.bradania.mendeley.pdf

import java.io.ByteArrayOutputStream

/** Raw literal value (true/false/null, strings, hex strings), kept as bytes. */
internal class PdfLiteral(val raw: ByteArray) : PdfObj() {
    /**
     * Writes raw bytes exactly as scanned, including string delimiters.
     */
    override fun write(out: ByteArrayOutputStream) { out.write(raw) }
    override fun toString(): String = raw.toString(Charsets.ISO_8859_1)
}

/*
 * Keeps a numeric token as its original text, so writing reproduces it exactly; intValue parses
 * that text on demand.
 */
package com.bradania.mendeley.pdf

import java.io.ByteArrayOutputStream

internal class PdfNumber(val raw: String) : PdfObj() {
    /**
     * If the text is not an Int, it is parsed as a Double and truncated: "3.7" gives 3 and "-2.5"
     * gives -2; text that parses as neither gives null.
     */
    val intValue: Int? get() = raw.toIntOrNull() ?: raw.toDoubleOrNull()?.toInt()
    override fun write(out: ByteArrayOutputStream) { out.write(raw.toByteArray(Charsets.ISO_8859_1)) }
    override fun toString() = raw
}

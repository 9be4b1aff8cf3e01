/*
 * Holds a PDF dictionary's entries in insertion order and writes them back out as `<< /Key value
 * ... >>` bytes.
 */
package com.bradania.mendeley.pdf

import java.io.ByteArrayOutputStream
import java.util.LinkedHashMap

/** `/Key value` pairs: `<< /Type /Catalog /Pages 3 0 R >>`. */
class PdfDict(val entries: LinkedHashMap<String, PdfObj>) : PdfObj() {

    operator fun get(key: String): PdfObj? = entries[key]

    /**
     * Null both when the key is absent and when its value is not a name.
     */
    fun name(key: String): String? = (entries[key] as? PdfName)?.value

    override fun write(out: ByteArrayOutputStream) {
        out.write("<<".toByteArray())
        for ((key, value) in entries) {
            PdfName(key).write(out)
            out.write(' '.code)
            value.write(out)
            // Each value gets a trailing space, so it is separated from the next key or the
            // closing `>>`.
            out.write(' '.code)
        }
        out.write(">>".toByteArray())
    }
}

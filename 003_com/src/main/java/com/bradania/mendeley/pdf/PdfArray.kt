/*
 * Serializes a list of PDF objects as a bracketed array, with each item writing its own bytes in
 * order.
 */
package com.bradania.mendeley.pdf

import java.io.ByteArrayOutputStream

/** `[ ... ]` — an ordered list, space-separated. */
internal class PdfArray(val items: List<PdfObj>) : PdfObj() {
    override fun write(out: ByteArrayOutputStream) {
        out.write('['.code)
        // Spaces go only between items, so an empty list writes just "[]".
        items.forEachIndexed { i, it ->
            if (i > 0) out.write(' '.code)
            it.write(out)
        }
        out.write(']'.code)
    }
}

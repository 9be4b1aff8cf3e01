/*
 * An indirect reference holding object and generation numbers, written in the "num gen R" form
 * that PdfLexer.refAfter reads.
 */
package com.bradania.mendeley.pdf

class PdfRef(val num: Int, val gen: Int) : PdfObj() {
    override fun write(out: java.io.ByteArrayOutputStream) {
        out.write("$num $gen R".toByteArray(Charsets.UTF_8))
    }
    override fun toString() = "$num $gen R"
}

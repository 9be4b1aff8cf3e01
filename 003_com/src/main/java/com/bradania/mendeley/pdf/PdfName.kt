/*
 * Holds a decoded PDF name and writes it back after a slash, escaping bytes as #XX where needed.
 * Equality and hashing use only the decoded value, so names spelled with different escapes in the
 * source compare equal.
 */
package com.bradania.mendeley.pdf

import java.io.ByteArrayOutputStream

internal class PdfName(val value: String) : PdfObj() {
    override fun write(out: ByteArrayOutputStream) {
        out.write('/'.code)
        for (c in value) {
            val b = c.code and 0xFF
            // Only printable ASCII other than delimiters and # is written raw; a space becomes
            // #20, and chars above 0xFF are cut to their low byte.
            if (b in 0x21..0x7E && !isDelimiter(b) && b != '#'.code) out.write(b)
            else out.write("#%02X".format(b).toByteArray())
        }
    }
    override fun equals(other: Any?) = other is PdfName && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = "/$value"
}

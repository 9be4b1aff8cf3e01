/*
 * Percent-encodes strings byte by byte over their UTF-8 form. A top-level function form, named
 * percentEncodeValue for the JVM, simply forwards to the extension.
 */
package com.bradania.mendeley.util

/**
 * Percent-encodes this text: ASCII letters and digits and the characters in [allowed] stay
 * literal, every other UTF-8 byte becomes %XX with uppercase hex ("é" gives "%C3%A9").
 */
fun String.percentEncode(allowed: String): String {
    val sb = StringBuilder()
    for (b in toByteArray(Charsets.UTF_8)) {
        // Masks the signed byte to 0..255 so that bytes above 0x7F do not turn negative.
        val c = b.toInt() and 0xFF
        val ch = c.toChar()
        // The c < 0x80 test keeps a byte of a multi-byte character from being left literal when
        // its value happens to match a character in allowed.
        if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || (c < 0x80 && ch in allowed)) {
            sb.append(ch)
        } else {
            // %02X always gives two uppercase hex digits, so 0x0A becomes "%0A".
            sb.append('%').append(String.format("%02X", c))
        }
    }
    return sb.toString()
}

/** [value] percent-encoded, keeping the characters in [allowed] literal. */
@JvmName("percentEncodeValue")
fun percentEncode(value: String, allowed: String): String = value.percentEncode(allowed)

package com.bradania.zotero.util

import java.security.MessageDigest

// ---- Web-facing strings: the contact identity and the outbound encoding ----

/** The `User-Agent` outbound clients send. */
const val LOOKUP_USER_AGENT = "Paperdesk (https://paperdesk.example)"

/**
 * Percent-encode [value] (UTF-8), leaving A-Z a-z 0-9 plus any of [keep] literal and
 * `%`-escaping the rest.
 *
 * Byte-wise rather than per-`char`, so a character outside the Basic Multilingual Plane
 * (one that Kotlin stores as a surrogate pair) encodes to its four UTF-8 bytes.
 */
fun percentEncode(value: String, keep: String): String {
    val out = StringBuilder()
    for (byte in value.toByteArray(Charsets.UTF_8)) {
        // Masking with 0xFF turns the signed byte into 0..255, so a char holds one byte, not one
        // UTF-16 unit.
        val c = (byte.toInt() and 0xFF).toChar()
        if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || keep.indexOf(c) >= 0) {
            out.append(c)
        } else {
            // Each escaped byte becomes two uppercase hex digits; a space (0x20) becomes %20, and
            // é (C3 A9) becomes %C3%A9.
            out.append('%').append(HEX[c.code ushr 4]).append(HEX[c.code and 0xF])
        }
    }
    return out.toString()
}

/**
 * The unreserved "marks" [percentEncode] can keep literal for a URL path segment (the
 * RFC-3986 unreserved set).
 */
const val UNRESERVED_MARKS = "-._~"

// The hex digits for [percentEncode]'s escapes.
private const val HEX = "0123456789ABCDEF"

/**
 * SHA-256 of [text] (UTF-8), as a 16-char lowercase-hex prefix (the first 8 digest bytes).
 */
internal fun sha256Hex16(text: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
    // Eight digest bytes give sixteen hex digits, two per byte, each zero-padded.
    return digest.take(8).joinToString("") { "%02x".format(it) }
}

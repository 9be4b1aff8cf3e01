package com.bradania.mendeley.rename

/** Counts the length of this string in UTF-8 encoded bytes. */
fun String.utf8Length(): Int {
    var bytes = 0
    var i = 0
    while (i < length) {
        val code = codePointAt(i)
        // Steps over both halves of a surrogate pair so that one code point is counted once.
        i += Character.charCount(code)
        // Byte counts follow UTF-8 widths, e.g. "é" (U+00E9) counts 2 and an emoji above U+FFFF
        // counts 4.
        bytes += when {
            code < 0x80 -> 1
            code < 0x800 -> 2
            code < 0x10000 -> 3
            else -> 4
        }
    }
    return bytes
}

/**
 * Returns the trimmed string, or null when it is null, empty or only whitespace.
 */
fun String?.nullIfBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

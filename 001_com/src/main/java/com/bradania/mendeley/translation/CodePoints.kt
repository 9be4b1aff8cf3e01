/*
 * Tests an Int code unit against fixed ASCII ranges, so any value outside those ranges, including
 * negative or non-ASCII ones, returns false.
 */
package com.bradania.mendeley.translation

internal fun isAsciiDigit(u: Int): Boolean = u in '0'.code..'9'.code

internal fun isAsciiLetter(u: Int): Boolean = u in 'A'.code..'Z'.code || u in 'a'.code..'z'.code

internal fun isAsciiLower(u: Int): Boolean = u in 'a'.code..'z'.code

internal fun isAsciiAlphanumeric(u: Int): Boolean = isAsciiDigit(u) || isAsciiLetter(u)

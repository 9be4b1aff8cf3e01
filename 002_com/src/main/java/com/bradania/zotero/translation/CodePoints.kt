/*
 * Tests Int code points against fixed ASCII ranges only, so accented or non-Latin letters and
 * digits return false.
 */
package com.bradania.zotero.translation

/** ASCII-only digit/letter tests at the top-level. */
fun isAsciiDigit(u: Int): Boolean = u in 48..57
/**
 * Covers A–Z (65..90) and a–z (97..122), skipping the six symbols between them.
 */
fun isAsciiLetter(u: Int): Boolean = u in 65..90 || u in 97..122
fun isAsciiLower(u: Int): Boolean = u in 97..122
fun isAsciiAlphanumeric(u: Int): Boolean = isAsciiDigit(u) || isAsciiLetter(u)

/*
 * Normalizes and formats family codes: normalize strips whitespace and hyphens, upper-cases and
 * validates, and display regroups a valid code in fours. For example, " abcd-efgh " becomes
 * "ABCDEFGH", shown as "ABCD-EFGH"; display returns an invalid input trimmed but otherwise
 * unchanged.
 */
package com.bradania.mendeley.family

import java.util.Locale

/**
 * A family code as a member types it and as the server issues it: letters and digits, shown in
 * groups of four joined by hyphens. Spaces, hyphens and case do not matter.
 */
object FamilyCode {
    /**
     * After normalizing, 8 to 32 characters, each A to Z or 0 to 9, so a seven-character input
     * normalizes to null.
     */
    private val CODE = Regex("[A-Z0-9]{8,32}")

    /** The code without separators, upper-cased; null when it is not a code. */
    fun normalize(raw: String): String? =
        raw.filterNot { it.isWhitespace() || it == '-' }.uppercase(Locale.ROOT).takeIf { it.matches(CODE) }

    /** The code as shown: "ABCD-EFGH-JKLM". */
    fun display(code: String): String =
        normalize(code)?.chunked(4)?.joinToString("-") ?: code.trim()
}

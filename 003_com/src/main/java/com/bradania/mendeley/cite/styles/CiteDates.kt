/*
 * Turns free-form date strings into CiteDate values and back into ISO text, and holds the
 * month-name tables that name indexes into. parse tries a strict ISO pattern, then a Chinese
 * year/month/day pattern, and finally a loose scan for a year, a month word and a day number. The
 * first pattern that yields a year wins.
 */
package com.bradania.mendeley.cite.styles

import java.util.Locale

internal object CiteDates {

    val monthsLong = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December",
    )
    val monthsShort = listOf(
        "Jan.", "Feb.", "Mar.", "Apr.", "May", "June",
        "July", "Aug.", "Sept.", "Oct.", "Nov.", "Dec.",
    )
    // IEEE month abbreviations
    val monthsIEEE = listOf(
        "Jan.", "Feb.", "Mar.", "Apr.", "May", "Jun.",
        "Jul.", "Aug.", "Sep.", "Oct.", "Nov.", "Dec.",
    )
    // NLM month abbreviations
    val monthsNLM = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    /**
     * Tables are zero-based, so month 3 reads table[2]; anything outside 1..12 gives null.
     */
    fun name(month: Int, table: List<String>): String? =
        if (month in 1..12) table[month - 1] else null

    /**
     * Keys are full lowercase names plus their three-letter prefixes, such as "march" and "mar",
     * both mapping to 3.
     */
    private val monthLookup: Map<String, Int> = buildMap {
        for ((i, n) in monthsLong.withIndex()) {
            put(n.lowercase(), i + 1)
            put(n.lowercase().take(3), i + 1)
        }
        put("sept", 9)
    }

    // ISO: yyyy, yyyy-mm, yyyy-mm-dd (tolerate time after the date)
    private val isoDate = Regex("""^([0-9]{4})(?:[-/.]([0-9]{1,2})(?:[-/.]([0-9]{1,2}))?)?(?:[T ][0-9].*)?$""")

    // Chinese: 2024年03月05日 / 2024年3月 / 2024年
    private val cjkDate = Regex("""([0-9]{4})年(?:\s*([0-9]{1,2})月(?:\s*([0-9]{1,2})日)?)?""")

    private val yearOnly = Regex("""(?<![0-9])[0-9]{4}(?![0-9])""")
    private val nonLetters = Regex("[^\\p{L}\\p{M}]+")
    private val nonDigits = Regex("[^0-9]+")

    fun parse(raw: String): CiteDate? {
        val s = CiteText.trim(raw)
        if (s.isEmpty()) return null

        // Anchored at both ends, so "2024-03-05T10:00" gives 2024, 3, 5, while "2024" alone leaves
        // month and day null.
        isoDate.find(s)?.let { m ->
            val y = m.groupValues[1].toIntOrNull() ?: return@let
            val mo = m.groups[2]?.value?.toIntOrNull()
            val d = m.groups[3]?.value?.toIntOrNull()
            return CiteDate(y, mo, d)
        }

        // Unanchored, so a match anywhere counts: "出版于2024年3月" gives 2024, 3, null.
        cjkDate.find(s)?.let { m ->
            val y = m.groupValues[1].toIntOrNull() ?: return@let
            return CiteDate(y, m.groups[2]?.value?.toIntOrNull(), m.groups[3]?.value?.toIntOrNull())
        }

        // Fallback: take the first standalone 4-digit year; month = first recognised month word
        // (at least 3 letters); day = first number in 1..31 that isn't the year.
        val yMatch = yearOnly.find(s) ?: return null
        val year = yMatch.value.toIntOrNull() ?: return null
        var month: Int? = null
        var day: Int? = null
        val lower = s.lowercase()
        // Any token whose first three letters match a month counts; the first such token sets the
        // month.
        for (tok in lower.split(nonLetters).filter { it.isNotEmpty() }) {
            val mIdx = monthLookup[tok] ?: monthLookup[tok.take(3)]
            if (mIdx != null && tok.length >= 3) { month = mIdx; break }
        }
        if (month != null) {
            // For "5 Sept 2023" the numbers are [5, 2023], so day becomes 5. A day is only looked
            // for once a month is found.
            val nums = s.split(nonDigits).mapNotNull { it.toIntOrNull() }
            day = nums.firstOrNull { it in 1..31 && it != year }
        }
        return CiteDate(year, month, day)
    }

    /** yyyy, yyyy-mm or yyyy-mm-dd from a parsed date. */
    fun iso(d: CiteDate): String {
        // A year of 987 becomes "0987". The day is printed only when a month is present.
        var s = String.format(Locale.ROOT, "%04d", d.year)
        d.month?.let { mo ->
            s += String.format(Locale.ROOT, "-%02d", mo)
            d.day?.let { s += String.format(Locale.ROOT, "-%02d", it) }
        }
        return s
    }
}

package com.bradania.mendeley.cite.styles

/** A reference's year with an optional month and day. An out-of-range month or day
 *  becomes null, and a day is kept only together with a month. */
class CiteDate(val year: Int, month: Int? = null, day: Int? = null) {
    val month: Int? = month?.takeIf { it in 1..12 }
    /**
     * The day's range is checked against 1..31 only, not against the month, so February 31 is
     * kept.
     */
    val day: Int? = if (this.month == null) null else day?.takeIf { it in 1..31 }

    override fun equals(other: Any?): Boolean =
        other is CiteDate && other.year == year && other.month == month && other.day == day

    /**
     * Null month or day hashes as zero, matching equals, which compares the normalized fields.
     */
    override fun hashCode(): Int = ((year * 31 + (month ?: 0)) * 31) + (day ?: 0)

    override fun toString(): String = "CiteDate($year, $month, $day)"
}

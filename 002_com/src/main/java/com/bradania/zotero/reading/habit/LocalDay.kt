package com.bradania.zotero.reading.habit

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * A calendar date without a time zone, formatted as `yyyy-MM-dd`.
 */
data class LocalDay(val year: Int, val month: Int, val day: Int) : Comparable<LocalDay> {
    /**
     * Locale.ROOT keeps the digits ASCII whatever the default locale, so the text stays parseable.
     */
    override fun toString(): String = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day)

    fun toLocalDate(): LocalDate = LocalDate.of(year, month, day)

    /** Epoch millisecond of the day's midnight. */
    fun start(zone: ZoneId): Long = toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()

    /** The epoch millisecond at a clock time on this civil date. */
    fun at(minutes: Int, zone: ZoneId): Long {
        // Out-of-range minutes are clamped, so 1500 becomes 23:59 rather than rolling into the
        // next day.
        val clock = minutes.coerceIn(0, 1439)
        // A clock time skipped by a daylight-saving gap is moved later by the zone rules instead
        // of failing.
        return LocalDateTime.of(toLocalDate(), LocalTime.of(clock / 60, clock % 60))
            .atZone(zone)
            .toInstant()
            .toEpochMilli()
    }

    fun plusDays(days: Int): LocalDay = of(toLocalDate().plusDays(days.toLong()))

    fun daysUntil(other: LocalDay): Int = ChronoUnit.DAYS.between(
        toLocalDate(),
        other.toLocalDate()
    ).toInt()

    /** The reading week begins on Monday. */
    fun weekStart(): LocalDay {
        val date = toLocalDate()
        // ISO weekday values run Monday 1 to Sunday 7, so a Sunday steps back six days and a
        // Monday stays put.
        val mondayBased = date.dayOfWeek.value - DayOfWeek.MONDAY.value
        return of(date.minusDays(mondayBased.toLong()))
    }

    override fun compareTo(other: LocalDay): Int = toLocalDate().compareTo(other.toLocalDate())

    companion object {
        fun of(date: LocalDate): LocalDay = LocalDay(date.year, date.monthValue, date.dayOfMonth)

        fun of(epochMillis: Long, zone: ZoneId): LocalDay = of(
            Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()
        )

        /**
         * Parse only the three-part `yyyy-MM-dd` shape; anything else, or an impossible date, gives null.
         */
        fun parse(text: String?): LocalDay? {
            if (text == null) return null
            // A leading minus sign adds a field, so a negative year is rejected.
            val fields = text.split("-")
            if (fields.size != 3) return null
            val year = fields[0].toIntOrNull() ?: return null
            val month = fields[1].toIntOrNull() ?: return null
            if (month !in 1..12) return null
            val day = fields[2].toIntOrNull() ?: return null
            // The day is checked only against 31 here; LocalDate.of rejects dates such as February
            // 30, which then give null.
            if (day !in 1..31) return null
            return runCatching { of(LocalDate.of(year, month, day)) }.getOrNull()
        }
    }
}

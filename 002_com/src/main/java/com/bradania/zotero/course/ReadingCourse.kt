package com.bradania.zotero.course

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject

// Reading course: a numeric `week`, the anchor time it was computed from, and
// an optional study `field`. The `encodeFile`/`decodeFile` JSON format and the
// `week` math make up the course file format.
data class ReadingCourse(
    val week: Int,
    val startedAtMillis: Long,
    val field: String? = null,
) {
    val courseField: CourseField? get() = CourseField.fromWire(this.field)

    companion object {
        const val WEEKS = 4
        const val SCHEMA = 1

        // 1-based week number, clamped to [1, WEEKS], counted from the Monday on
        // or before the anchor date up to today. Returns null if `today` is
        // before that Monday.
        fun week(startedAtMillis: Long, today: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Int? {
            val started = Instant.ofEpochMilli(startedAtMillis).atZone(zone).toLocalDate()
            val anchor = started.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            // This counts days, not weeks. For example, 10 days gives 10/7 = 1, so week 2; 30 days
            // gives 4, which is clamped to 3, so week 4.
            val weeks = ChronoUnit.DAYS.between(anchor, today)
            if (weeks < 0) return null
            return minOf((weeks / 7).toInt(), WEEKS - 1) + 1 // clamp, then make 1-based
        }

        // Wire JSON (keys sorted, no floats).
        private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT

        fun encodeFile(course: ReadingCourse?): String {
            // decodeFile turns this schema-only file back into null, because it has no "course"
            // object.
            if (course == null) return "{\"schema\":$SCHEMA}"
            val o = StringBuilder()
            o.append("{")
            // Keys are appended in sorted order (field, startedAt, week); a null field is left out
            // entirely.
            course.field?.let { o.append("\"field\":").append(JSONObject.quote(it)).append(',') }
            // Dividing by 1000 keeps whole seconds only, so ISO_INSTANT prints no fraction and the
            // millis round down after a round trip. For example, 1700000000999 is written as
            // 2023-11-14T22:13:20Z and decodes back as 1700000000000.
            val at = ISO.format(Instant.ofEpochSecond(course.startedAtMillis / 1000))
            o.append("\"startedAt\":").append(JSONObject.quote(at)).append(',')
            o.append("\"week\":").append(course.week).append('}')
            return "{\"course\":$o,\"schema\":$SCHEMA}"
        }

        fun decodeFile(text: String): ReadingCourse? {
            val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
            val course = root.optJSONObject("course") ?: return null
            // A missing or empty startedAt rejects the whole file.
            val iso = course.optString("startedAt").takeIf { it.isNotEmpty() } ?: return null
            val millis = runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull() ?: return null
            // optInt returns 0 when the key is missing, so the key must be checked explicitly to
            // reject files without a week.
            if (!course.has("week")) return null
            return ReadingCourse(
                week = course.optInt("week"),
                startedAtMillis = millis,
                field = course.optString("field").takeIf { it.isNotEmpty() },
            )
        }
    }
}

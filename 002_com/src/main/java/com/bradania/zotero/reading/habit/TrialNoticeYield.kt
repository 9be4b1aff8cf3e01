package com.bradania.zotero.reading.habit

import java.time.ZoneId

// At most one reminder per calendar day, across every kind.
object TrialNoticeYield {

    // How many days forward, and then backward, a clashing item may be moved.
    const val REACH = 30

    // Fold items in order into a list that has at most one item per calendar
    // day. An item whose day is already taken moves to the nearest free day
    // later, else earlier, at the same time of day; a candidate is skipped when
    // it is not more than a minute after [now] or not before that item's own
    // [latest] cap. An item with no usable day within [REACH] days is dropped.
    fun <K> apply(
        owed: List<Pair<K, Long>>,
        taken: Set<LocalDay>,
        now: Long,
        zone: ZoneId,
        latest: (K) -> Long? = { null },
    ): List<Pair<K, Long>> {
        // A copy, so the caller's taken set is never changed while days are claimed here.
        val used = taken.toMutableSet()
        val out = mutableListOf<Pair<K, Long>>()
        // Items are handled in list order, so earlier items keep their own day and later ones are
        // the ones moved.
        for ((kind, fireAt) in owed) {
            val day = LocalDay.of(fireAt, zone)
            if (day !in used) {
                used += day
                out += kind to fireAt
                continue
            }
            // The day is taken: move the item to the nearest free day later,
            // keeping the same time of day, then falling back to moving
            // earlier (for example when shifting forward would run past the
            // latest allowed sending time).
            val clock = java.time.Instant.ofEpochMilli(fireAt).atZone(zone)
            // Seconds and milliseconds are discarded, so a moved item lands on the whole minute.
            val minutes = clock.hour * 60 + clock.minute
            val limit = latest(kind)
            val later = (1..REACH).firstNotNullOfOrNull { offset ->
                candidateAt(day, used, minutes, zone, now, limit, offset)
            }
            // Earlier days are tried only when no later day within REACH works, so a later slot
            // always wins over a closer earlier one.
            val moved = later ?: (1..REACH).firstNotNullOfOrNull { offset ->
                candidateAt(day, used, minutes, zone, now, limit, -offset)
            }
            // With no usable day either way the item is silently dropped from the output.
            if (moved != null) {
                used += LocalDay.of(moved, zone)
                out += kind to moved
            }
        }
        return out
    }

    // One shifted candidate for [offset] days from [day], or null if it is
    // unusable - the day is taken, the time is not more than a minute after
    // [now], or the moved item would run past its own cap. [offset] positive
    // means later, negative earlier; the time of day is kept either way.
    private fun candidateAt(
        day: LocalDay,
        used: Set<LocalDay>,
        minutes: Int,
        zone: ZoneId,
        now: Long,
        limit: Long?,
        offset: Int,
): Long? {
        val candidate = day.plusDays(offset)
        if (candidate in used) return null
        val at = candidate.at(minutes, zone)
        // A candidate within one minute of now, or already past, is skipped; exactly 60000 ms
        // ahead is rejected too.
        if (at - now <= 60_000L) return null
        // The cap is exclusive: a time equal to the limit is rejected.
        if (limit != null && at >= limit) return null
        return at
    }
}

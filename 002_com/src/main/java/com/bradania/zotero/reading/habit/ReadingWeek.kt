package com.bradania.zotero.reading.habit

import java.time.ZoneId

/**
 * The few figures that describe the week, plus the horizon past which the
 * habit keeps things.
 */
object ReadingWeek {

    /**
     * What the week has amounted to so far: papers you put down, and days you
     * actually sat with it.
     */
    data class Counts(val papers: Int, val sittings: Int) {
        val isEmpty: Boolean get() = papers == 0 && sittings == 0
    }

    fun counts(papers: Collection<ReadingPaper>, today: LocalDay, zone: ZoneId): Counts {
        // The week runs from its start day up to, but not including, seven days later.
        val monday = today.weekStart()
        val next = monday.plusDays(7)

        val read = papers.count { paper ->
            paper.progress.readAt?.let { inWeek(monday, next, LocalDay.of(it, zone)) } == true
        }
        // Duplicate active days within one paper count once, but the same day on two papers counts
        // twice.
        val sittings = papers.sumOf { paper ->
            paper.habit.activeDays.filter { inWeek(monday, next, it) }.toSet().size
        }
        return Counts(papers = read, sittings = sittings)
    }

    private fun inWeek(monday: LocalDay, nextMonday: LocalDay, day: LocalDay): Boolean =
        day >= monday && day < nextMonday

    const val KEPT_DAYS = 60
}

/*
 * Builds at most one reminder notice per calendar day over a horizon that starts today. For each
 * day, it collects each paper that has a plan and a reminder minute, and adds either the plan unit
 * it owes or, failing that, a recall due that day. The notice fires at the earliest reminder
 * minute among those papers. planUnit and recallDue are the per-day checks, and days reduces the
 * notices to their dates.
 */
package com.bradania.zotero.reading.habit

import java.time.ZoneId
import kotlin.math.max

/**
 * Works out, day by day over a horizon, which reading reminders should fire and when.
 */
object ReadingReminderPlan {

    sealed interface Item {
        val key: String
        val title: String?

        data class Plan(
            override val key: String,
            override val title: String?,
            val unit: PlanUnit,
            val deadline: LocalDay,
        ) : Item

        data class Recall(
            override val key: String,
            override val title: String?,
            val after: Int,
        ) : Item
    }

    data class Notice(
        val day: LocalDay,
        val fireAt: Long,
        val items: List<Item>,
    ) {
        /**
         * Unique per day, since the prefix is fixed and only the day varies.
         */
        val identifier: String get() = IDENTIFIER_PREFIX + day
    }

    fun notices(
        papers: Collection<ReadingPaper>,
        now: Long,
        zone: ZoneId,
        horizon: Int = HORIZON,
    ): List<Notice> {
        val today = LocalDay.of(now, zone)
        // Computed once and consulted only for offset 0, so reading today suppresses today's
        // notice alone.
        val readToday = papers.any { today in it.habit.activeDays }
        return (0 until max(0, horizon)).mapNotNull { offset ->
            val day = today.plusDays(offset)
            if (offset == 0 && readToday) return@mapNotNull null
            // Sorting by key keeps item order stable. Papers lacking a plan or remindAt never
            // appear, even with a recall due.
            val scheduled = papers.sortedBy { it.key }.mapNotNull { paper ->
                val plan = paper.habit.plan ?: return@mapNotNull null
                val minute = plan.remindAt ?: return@mapNotNull null
                val unit = planUnit(day, plan, paper.progress)
                if (unit != null) {
                    Item.Plan(paper.key, paper.habit.title, unit, plan.deadline) to minute
                } else {
                    // A recall is offered only when no plan unit is owed that day.
                    recallDue(day, paper.habit)?.let { after ->
                        Item.Recall(paper.key, paper.habit.title, after) to minute
                    }
                }
            }
            if (scheduled.isEmpty()) return@mapNotNull null
            // The earliest minute wins: reminders at 540 and 480 fire the notice at 480.
            val fireAt = day.at(scheduled.minOf { it.second }, zone)
            // Drops notices one minute or less ahead, including ones already past.
            if (fireAt - now <= MINIMUM_LEAD_MILLIS) return@mapNotNull null
            Notice(day, fireAt, scheduled.map { it.first })
        }
    }

    /** Every calendar date that should wake the app */
    fun days(papers: Collection<ReadingPaper>, now: Long, zone: ZoneId): Set<LocalDay> =
        notices(papers, now, zone).map { it.day }.toSet()

    /**
     * The unit a paper owes on [day], or `null` if none is owed that day.
     */
    fun planUnit(day: LocalDay, plan: ReadingPlan, progress: ReadingGuideProgress): PlanUnit? {
        if (day > plan.deadline) return null
        if (ReadingPlanner.left(day, plan, progress).isEmpty()) return null
        return ReadingPlanner.nextUnit(progress)
    }

    /**
     * The recall interval a paper owes on [day], or `null` if none is due that day.
     */
    fun recallDue(day: LocalDay, habit: ReadingHabitRecord): Int? =
        habit.recall.firstOrNull { it.due == day && !it.isAnswered }?.after

    const val HORIZON: Int = 14
    const val MINIMUM_LEAD_MILLIS: Long = 60_000L
    const val IDENTIFIER_PREFIX: String = "bradania.guide.day."
}

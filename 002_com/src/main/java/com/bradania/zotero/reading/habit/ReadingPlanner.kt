package com.bradania.zotero.reading.habit

import com.bradania.zotero.reading.guide.ReadingGuide

/**
 * Deciding what a reading still owes from nothing but where it stands.
 *
 * Every fact here is read out of the guide's [ReadingGuideProgress], never out of the plan
 * made for the reading.
 */
object ReadingPlanner {
    /** The guide pass a plan unit belongs to. */
    fun pass(unit: PlanUnit): Int = unit.pass

    /** Whether [unit] has already been done for this reading. */
    fun isDone(
        unit: PlanUnit,
        progress: ReadingGuideProgress,
    ): Boolean =
        when (unit) {
            // Being on any step of a later pass also counts the first pass as done, even without
            // its completion flag.
            PlanUnit.Pass1 ->
                1 in progress.completedPasses ||
                    progress.step.pass > 1
            PlanUnit.Figures ->
                when (progress.step) {
                    // These steps come after the figure links, so reaching them settles the
                    // figures unit.
                    ReadingGuide.Step.FIVE_ITEMS,
                    ReadingGuide.Step.METHODS,
                    ReadingGuide.Step.DONE,
                    -> true

                    else -> 2 in progress.completedPasses
                }
            is PlanUnit.Find -> progress.isFound(unit.field)
            // A DONE step settles the third pass even without its completion flag.
            PlanUnit.Pass3 ->
                3 in progress.completedPasses ||
                    progress.step == ReadingGuide.Step.DONE
        }

    /**
     * The unit the reader is standing on, or `null` when the reading is at the five items or
     * done and nothing is left unfound.
     */
    fun currentUnit(progress: ReadingGuideProgress): PlanUnit? =
        when (progress.step) {
            // Both steps defer to unfound fields; null when none remain.
            ReadingGuide.Step.FIVE_ITEMS,
            ReadingGuide.Step.DONE,
            -> progress.nextUnfound?.let { PlanUnit.Find(it) }
            ReadingGuide.Step.METHODS -> PlanUnit.Pass3
            ReadingGuide.Step.TITLE,
            ReadingGuide.Step.ABSTRACT,
            ReadingGuide.Step.FIGURES,
            ReadingGuide.Step.CONCLUSION,
            ReadingGuide.Step.SUMMARY,
            -> PlanUnit.Pass1
            ReadingGuide.Step.FIGURE_LINKS -> PlanUnit.Figures
        }

    /**
     * What still owes, in the order it should be met.
     *
     * A reading the guide has closed owes nothing. Otherwise the units not yet done keep their
     * own order, except that the unit currently standing goes first.
     */
    fun remaining(progress: ReadingGuideProgress): List<PlanUnit> {
        // A closed reading owes nothing even if some pass flags were never set.
        if (progress.isRead) return emptyList()
        val open = PlanUnit.all.filterNot { isDone(it, progress) }.toMutableList()
        val current = currentUnit(progress)
        val standing = open.indexOf(current)
        // Only a current unit found later in the list moves; -1 (absent or null) and 0 leave the
        // order untouched.
        if (standing > 0) open.add(0, open.removeAt(standing))
        return open
    }

    /** The single next move, for a reading that has no plan behind it. */
    fun nextUnit(progress: ReadingGuideProgress): PlanUnit? = remaining(progress).firstOrNull()

    /**
     * Spread [units] over the days from [today] to [deadline], in order, as evenly as whole
     * units allow.
     *
     * Each unit lands on `today + ⌊index * days / count⌋`. A deadline on or before today puts
     * the whole of it on today: there is no earlier day to honour it from. A day left empty is
     * dropped rather than shown.
     */
    fun spread(
        units: List<PlanUnit>,
        today: LocalDay,
        deadline: LocalDay,
    ): List<ReadingPlan.Day> {
        if (units.isEmpty()) return emptyList()
        // A deadline before today gives a negative count, and the floor of one keeps every index
        // on today. A deadline of today gives one day; tomorrow gives two.
        val span = maxOf(1, today.daysUntil(deadline) + 1)
        // Five units over two days land at offsets 0,0,0,1,1 since index*2/5 floors; offsets stay
        // below span, so no unit falls past the deadline.
        return units
            .mapIndexed { index, unit -> (index * span / units.size) to unit }
            .groupBy({ it.first }, { it.second })
            .toSortedMap()
            .map { (offset, dayUnits) -> ReadingPlan.Day(today.plusDays(offset), dayUnits) }
    }

    /**
     * Turn the deadline question's answer into a date. Only the two that name a date do so;
     * a specific date and no deadline both answer `null`.
     */
    fun deadline(
        choice: ReadingDeadlineChoice,
        today: LocalDay,
    ): LocalDay? =
        when (choice) {
            ReadingDeadlineChoice.TOMORROW -> today.plusDays(1)
            // Six days on from the week's first day, the last day of the same week.
            ReadingDeadlineChoice.THIS_WEEK -> today.weekStart().plusDays(6)
            ReadingDeadlineChoice.DATE,
            ReadingDeadlineChoice.NONE,
            -> null
        }

    /**
     * A plan for [progress], done by [deadline] and readable from [today].
     *
     * A deadline before today is moved to today, and the reminder time is clamped to the
     * minutes of one day.
     */
    fun make(
        progress: ReadingGuideProgress,
        deadline: LocalDay,
        remindAt: Int?,
        today: LocalDay,
        now: Long,
    ): ReadingPlan {
        // Keeps the stored deadline from lying before the first spread day, so isActive holds on
        // the day it is made.
        val due = maxOf(deadline, today)
        return ReadingPlan(
            deadline = due,
            remindAt = remindAt?.coerceIn(0, 24 * 60 - 1),
            days = spread(remaining(progress), today, due),
            madeAt = now,
        )
    }

    /**
     * What [day] still owes the promise: the plan's load up to it, less whatever the reading
     * has since completed. Nothing once the reading is finished, whatever the plan says
     * remains.
     */
    fun left(
        day: LocalDay,
        plan: ReadingPlan,
        progress: ReadingGuideProgress,
    ): List<PlanUnit> =
        if (progress.isRead) {
            emptyList()
        } else {
            // Units are rechecked against progress, so work done ahead of schedule clears the days
            // it was planned for.
            plan.days
                .filter { it.date <= day }
                .flatMap { it.units }
                .filter { !isDone(it, progress) }
        }

    /**
     * Whether the plan has work to show: the deadline is not behind and something remains.
     * A deadline of today still counts as active.
     */
    fun isActive(
        plan: ReadingPlan,
        progress: ReadingGuideProgress,
        today: LocalDay,
    ): Boolean = today <= plan.deadline && remaining(progress).isNotEmpty()

    /** Where the promise stands on [today], without the wording that phrases it. */
    fun standing(
        plan: ReadingPlan,
        progress: ReadingGuideProgress,
        today: LocalDay,
    ): Standing =
        when {
            // Finished is checked before Past, so a reading completed late still counts as
            // finished rather than overdue.
            remaining(progress).isEmpty() -> Standing.Finished
            today > plan.deadline -> Standing.Past
            else -> {
                // Earlier days are included, so units missed on past days carry into today's
                // count.
                val leftToday = left(today, plan, progress).size
                if (leftToday > 0) Standing.Left(leftToday) else Standing.DoneToday
            }
        }

    /**
     * Checked in order Finished, Past, then today's share, so exactly one applies.
     */
    sealed interface Standing {
        /** Still owes; [count] units are due today or carried from earlier. */
        data class Left(
            val count: Int,
        ) : Standing

        /** Today's share is paid. */
        data object DoneToday : Standing

        /** The deadline has passed with the reading still unfinished. */
        data object Past : Standing

        /** Every unit has been read, so there is nothing left to be late for. */
        data object Finished : Standing
    }
}

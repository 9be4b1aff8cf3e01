package com.bradania.zotero.reading.guide

import com.bradania.zotero.reading.habit.LocalDay
import com.bradania.zotero.reading.habit.ReadingHabitSession

/** Makes the reading plan for [deadline] without asking first. */
suspend fun planWithoutAsk(habit: ReadingHabitSession, deadline: LocalDay) {
    // No ask callback is passed, unlike planWithAsk.
    habit.makePlan(deadline, false)
}

package com.bradania.zotero.reading.guide

import com.bradania.zotero.reading.habit.LocalDay
import com.bradania.zotero.reading.habit.ReadingHabitSession

/** Makes the reading plan for [deadline], passing [ask] along to the session. */
suspend fun planWithAsk(habit: ReadingHabitSession, deadline: LocalDay, ask: suspend () -> Boolean) {
    // The second argument is the opposite of the one passed by planWithoutAsk, and [ask] is only
    // supplied here.
    habit.makePlan(deadline, true, ask)
}

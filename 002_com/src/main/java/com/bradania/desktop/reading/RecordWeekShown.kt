package com.bradania.desktop.reading

import com.bradania.zotero.reading.habit.LocalDay
import com.bradania.zotero.reading.habit.ReadingHabitLines
import com.bradania.zotero.reading.habit.ReadingHabitStore
import java.time.ZoneId

/**
 * Rögzíti a beállításokban, hogy a heti sor a mai napon megjelent.
 */
internal fun recordWeekShown(now: () -> Long, lines: ReadingHabitLines.Lines) {
    // The day is computed in the system default zone, so the recorded day follows the local
    // calendar.
    ReadingHabitLines.noteWeekShown(
        prefs = ReadingHabitStore.preferences,
        today = LocalDay.of(now(), ZoneId.systemDefault()),
        counts = lines.counts,
    )
}

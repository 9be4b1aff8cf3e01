/*
 * Forwards the store, the recall and the time read from now() at call time to
 * ReadingHabitLines.noteRecallShown.
 */
package com.bradania.desktop.reading

import com.bradania.zotero.reading.habit.ReadingHabitLines
import com.bradania.zotero.reading.habit.ReadingHabitStore

/**
 * Rögzíti a store-ban, hogy az emlékeztető megjelent.
 */
internal fun recordRecallShown(
    store: ReadingHabitStore,
    recall: ReadingHabitLines.Recall,
    now: () -> Long,
) {
    ReadingHabitLines.noteRecallShown(store, recall, now())
}

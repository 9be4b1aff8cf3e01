package com.bradania.zotero.reading.habit

/** One paper's guide progress and habit record, under its key. */
data class ReadingPaper(
    val key: String,
    val progress: ReadingGuideProgress,
    val habit: ReadingHabitRecord,
) {
    /** The later of the two stores' update times. */
    val updatedAt: Long get() = maxOf(progress.updatedAt, habit.updatedAt)
}

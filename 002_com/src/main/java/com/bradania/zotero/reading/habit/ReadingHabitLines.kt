package com.bradania.zotero.reading.habit

import android.content.SharedPreferences
import androidx.core.content.edit
import java.time.ZoneId

/**
 * What the library screen shows of the reading habit: the line about the current week, and at most
 * one closed reading to hand back.
 */
internal object ReadingHabitLines {

    /**
     * Remembers that [today]'s week line was shown, [true] only when that day had not been shown
     * yet. The day is stored rather than a flag, so the mark lapses on its own the next day.
     */
    fun noteWeekShown(prefs: SharedPreferences?, today: LocalDay, counts: ReadingWeek.Counts): Boolean {
        prefs ?: return false
        val day = today.toString()
        // Stored and compared as the day's string form, so any other day, or no stored value,
        // counts as not yet shown.
        if (prefs.getString(WEEK_SHOWN_KEY, null) == day) return false
        // The day is saved before the signal goes out, so the signal fires at most once per day.
        prefs.edit { putString(WEEK_SHOWN_KEY, day) }
        ReadingHabitSignals.weekShown(counts.papers, counts.sittings)
        return true
    }

    /** Records that [recall] was shown at [at], doing nothing when it was already shown. */
    fun noteRecallShown(store: ReadingHabitStore, recall: Recall, at: Long) {
        // An already shown recall keeps its first shown time, and its signal is not sent again.
        if (recall.shown) return
        store.markRecallShown(recall.key, recall.index, at)
        ReadingHabitSignals.recallShown(recall.after, ReadingHabitSignals.RecallVia.LIBRARY)
    }

    /** The week counts with their line, and the recall to offer; [isOpenable] is asked per paper key. */
    fun lines(
        papers: Collection<ReadingPaper>,
        today: LocalDay,
        zone: ZoneId,
        words: ReadingHabitWords,
        isOpenable: (String) -> Boolean,
    ): Lines {
        val counts = ReadingWeek.counts(papers, today, zone)
        return Lines(counts, words.weekLine(counts), recall(papers, today, words, isOpenable))
    }

    /**
     * The closed reading to offer today, `null` when there is none.
     *
     * Only papers with an open recall that can be opened count. Among those the one due latest wins,
     * ties going to the smaller key.
     */
    fun recall(
        papers: Collection<ReadingPaper>,
        today: LocalDay,
        words: ReadingHabitWords,
        isOpenable: (String) -> Boolean,
    ): Recall? =
        papers.mapNotNull { paper ->
            val index = ReadingRecall.openIndex(paper.habit.recall, today) ?: return@mapNotNull null
            // The open recall is checked first, so [isOpenable] is only asked for papers that have
            // one.
            if (!isOpenable(paper.key)) return@mapNotNull null
            val trigger = paper.habit.recall[index]
            Recall(
                key = paper.key,
                title = words.shortTitle(paper.habit.title),
                after = trigger.after,
                index = index,
                shown = trigger.shownAt != null,
            )
        }.maxWithOrNull(compareBy<Recall> { recall ->
            papers.first { it.key == recall.key }.habit.recall[recall.index].due
        }.thenByDescending { it.key })

    data class Lines(
        val counts: ReadingWeek.Counts,
        val week: String?,
        val recall: Recall?,
    )

    data class Recall(
        val key: String,
        val title: String,
        val after: Int,
        val index: Int,
        val shown: Boolean,
    )

    /** Preference holding the last day the week line was shown. */
    const val WEEK_SHOWN_KEY = "bradania.readingGuide.weekShownDay"
}

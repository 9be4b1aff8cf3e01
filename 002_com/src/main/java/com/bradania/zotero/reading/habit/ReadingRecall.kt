package com.bradania.zotero.reading.habit

import java.time.ZoneId

/**
 * The end-of-day recall: a note read on one day comes back as a short question on later days,
 * one question per entry of [DELAYS], each answerable for [OPEN_FOR] days after it falls due.
 */
object ReadingRecall {

    /** Follow-ups after reading: a few days on, then a final one a week on. */
    val DELAYS: List<Int> = listOf(3, 7)

    /** An unanswered question stays answerable for a week, then lapses. */
    const val OPEN_FOR = 7

    /** Answers are kept to at most this many characters. */
    const val ANSWER_LIMIT = 200

    /** The forms for one note: one question per rung of [DELAYS], all blank. */
    fun schedule(readAt: Long, zone: ZoneId): List<RecallEntry> {
        // Both the read moment and later checks work in whole local days in this zone, so a note
        // read late at night falls on that calendar day.
        val day = LocalDay.of(readAt, zone)
        return DELAYS.map { RecallEntry(day.plusDays(it), it) }
    }

    /**
     * The question the user should see now, or null. Only ever the one due most recently, and
     * only while it is unanswered and still answerable: past [OPEN_FOR] days it has lapsed.
     */
    fun openIndex(entries: List<RecallEntry>, today: LocalDay): Int? {
        // Questions due after today are ignored; among the rest, the latest due wins, so an
        // earlier unanswered one is hidden once a later one falls due.
        val index = entries.indices
            .filter { entries[it].due <= today }
            .maxByOrNull { entries[it].due }
            ?: return null

        val entry = entries[index]
        // Due on day 7 with OPEN_FOR 7, it is still open on day 14 and lapses on day 15.
        return if (!entry.isAnswered && entry.due.daysUntil(today) <= OPEN_FOR) index else null
    }

    /** Records the answer by its own moment — and also counts as the question having been seen. */
    fun answer(text: String?, index: Int, entries: List<RecallEntry>, now: Long): List<RecallEntry> {
        // An out-of-range index leaves the list unchanged rather than failing.
        if (index !in entries.indices) return entries

        val memory = text?.trim().orEmpty()
        val entry = entries[index]
        val next = entries.toMutableList()

        // A blank or whitespace-only answer still marks the question answered, with no memory
        // kept.
        next[index] = entry.copy(
            shownAt = entry.shownAt ?: now,
            answeredAt = now,
            answer = memory.ifEmpty { null }?.take(ANSWER_LIMIT)
        )

        return next
    }
}

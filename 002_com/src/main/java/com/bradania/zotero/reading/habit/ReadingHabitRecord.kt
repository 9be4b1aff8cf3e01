package com.bradania.zotero.reading.habit

import java.time.ZoneId

/**
 * Everything the habit layer knows about one paper, as one small document.
 *
 * @property plan The self-set reading deadline, or null when the user never set one.
 * @property planAskedAt The last time the user was asked about a deadline for this paper.
 * @property recall The remaining scheduled check-ins.
 * @property activeDays Distinct local days the paper was used, sorted and capped to a trailing window.
 */
data class ReadingHabitRecord(
    val title: String? = null,
    val figureLabel: String? = null,
    val planAskedAt: Long? = null,
    val plan: ReadingPlan? = null,
    val recall: List<RecallEntry> = emptyList(),
    val activeDays: List<LocalDay> = emptyList(),
    val updatedAt: Long = 0,
) {
    /**
     * updatedAt is left out, so a record holding only a timestamp still counts as empty.
     */
    val isEmpty: Boolean
        get() = title == null && figureLabel == null && planAskedAt == null && plan == null && recall.isEmpty() && activeDays.isEmpty()

    /** Noting [day] as a day the paper was used, or the record unchanged when it's already the latest one. Keeps the trailing [MAX_DAYS] only. */
    fun notingActivity(day: LocalDay): ReadingHabitRecord {
        // Repeated use on the same latest day returns the same instance, so callers can skip a
        // write.
        if (activeDays.lastOrNull() == day) return this
        // An earlier day is deduplicated and re-sorted rather than appended, so the list stays
        // ordered and distinct; only the newest 60 days survive.
        val days = (activeDays.filterNot { it == day } + day).sorted().takeLast(MAX_DAYS)
        return copy(activeDays = days)
    }

    /**
     * Queuing the recall check-ins for a paper that was read, when no check-in is already waiting.
     *
     * Calling it again while check-ins remain leaves the record unchanged.
     */
    fun schedulingRecall(readAt: Long?, zone: ZoneId): ReadingHabitRecord {
        // A null read time or pending check-ins leave the queue untouched, so rescheduling never
        // overwrites check-ins already waiting.
        if (readAt == null || recall.isNotEmpty()) return this
        return copy(recall = ReadingRecall.schedule(readAt, zone))
    }

    companion object {
        private const val MAX_DAYS = 60
    }
}

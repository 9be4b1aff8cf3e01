package com.bradania.zotero.reading.habit

import com.bradania.zotero.edition.BradaniaEdition
import java.time.ZoneId

/**
 * Which reading alarms the app should hold. Every pending guide alarm is listed for removal;
 * new ones are queued only when the edition reminds by reading plan and delivery is allowed.
 */
object ReadingReminderPass {

    data class Queued(
        val notice: ReadingReminderPlan.Notice,
        val title: String,
        val body: String,
        val link: String?
    )

    data class Result(
        val remove: List<String>,
        val queue: List<Queued>
    )

    fun run(
        papers: Collection<ReadingPaper>,
        now: Long,
        zone: ZoneId,
        pending: Collection<String>,
        mayDeliver: Boolean,
        words: ReadingHabitWords,
        edition: BradaniaEdition = BradaniaEdition.current
    ): Result {
        /**
         * Only identifiers under the guide prefix are touched; alarms without it are left alone.
         */
        val ours = pending.filter { it.startsWith("bradania.guide.day.") }

        // Off in this edition, or not allowed to deliver: every alarm we hold goes.
        if (!edition.remindsByReadingPlan || !mayDeliver) {
            // Nothing new is queued, so the app ends up holding no guide alarms.
            return Result(remove = ours, queue = emptyList())
        }

        val byKey = papers.associateBy { it.key }
        val notices = ReadingReminderPlan.notices(papers, now, zone)

        /**
         * Every held guide alarm is removed even when new ones are queued, so each pass replaces
         * the whole set.
         */
        return Result(
            remove = ours,
            queue = notices.mapNotNull { notice ->
                val composed = words.words(notice, byKey, edition) ?: return@mapNotNull null

                Queued(
                    notice = notice,
                    title = composed.title,
                    body = composed.body,
                    link = composed.link
                )
            }
        )
    }

    fun isGuides(identifier: String): Boolean = identifier.startsWith("bradania.guide.day.")

    /**
     * Reads the day back out of the part after the guide prefix; any other identifier gives null.
     */
    fun dayOf(identifier: String): LocalDay? =
        if (isGuides(identifier)) LocalDay.parse(identifier.removePrefix("bradania.guide.day.")) else null
}

package com.bradania.zotero.reading.habit

import com.bradania.zotero.observability.Analytics

object ReadingHabitSignals {

    /** A reading deadline was answered; days and reminder are only sent when a deadline was chosen. */
    fun planSet(deadline: ReadingDeadlineChoice, days: Int, remind: Boolean) {
        Analytics.signal(
            "Guide.planSet",
            buildMap {
                put("deadline", deadline.wire)
                // With no deadline chosen, days and remind carry no meaning and are left out of
                // the payload.
                if (deadline != ReadingDeadlineChoice.NONE) {
                    put("days", dayBucket(days))
                    put("remind", flag(remind))
                }
            },
        )
    }

    /** The answer to the notification prompt. */
    fun notificationsAnswered(allowed: Boolean) {
        Analytics.signal("Guide.notificationsAnswered", mapOf("allowed" to flag(allowed)))
    }

    /** A recall question was shown, and through which surface. */
    fun recallShown(after: Int, via: ReadingHabitSignals.RecallVia) {
        Analytics.signal(
            "Guide.recallShown",
            mapOf("day" to dayOf(after), "via" to via.wire),
        )
    }

    /**
     * A recall answer. [written] separates a written answer from a recall-only acknowledgement.
     */
    fun recallAnswered(after: Int, written: Boolean) {
        Analytics.signal(
            "Guide.recallAnswered",
            mapOf("day" to dayOf(after), "mode" to if (written) "text" else "recall_only"),
        )
    }

    /**
     * The week recap was shown. Only aggregate counts, never which paper.
     */
    fun weekShown(papers: Int, sittings: Int) {
        Analytics.signal("Guide.weekShown", mapOf("papers" to count(papers), "sittings" to count(sittings)))
    }

    /** Which surface showed a recall question, as a wire value. */
    enum class RecallVia(val wire: String) {
        PAPER("paper"),
        LIBRARY("library"),
        REMINDER("reminder"),
    }

    /** The deadline's number of days, bucketed as a wire value. */
    fun dayBucket(days: Int): String = when {
        // Zero and negative days fall into the "1" bucket, e.g. 0 gives "1", 5 gives "3_7", 30
        // gives "15+".
        days < 2 -> "1"
        days == 2 -> "2"
        days <= 7 -> "3_7"
        days <= 14 -> "8_14"
        else -> "15+"
    }

    /**
     * Negatives clamp to "0" and anything from 10 up collapses to "10+", e.g. -3 gives "0", 42
     * gives "10+".
     */
    fun count(count: Int): String = if (count < 10) maxOf(0, count).toString() else "10+"

    /**
     * Only two check-in days are reported: 7 or more maps to "7", everything below to "3".
     */
    private fun dayOf(after: Int): String = if (after >= 7) "7" else "3"

    private fun flag(value: Boolean): String = if (value) "1" else "0"
}

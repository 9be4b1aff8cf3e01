package com.bradania.zotero.reading.habit

// A spaced-retrieval recall prompt about a past session, with the time it was
// shown and the optional one-line answer given to it.
data class RecallEntry(
    // The day the prompt is due.
    val due: LocalDay,
    val after: Int,
    val shownAt: Long? = null,
    val answeredAt: Long? = null,
    val answer: String? = null,
) {
    /**
     * Only answeredAt decides this, so an entry with an answer text but no answeredAt counts as
     * unanswered.
     */
    val isAnswered: Boolean get() = answeredAt != null
}

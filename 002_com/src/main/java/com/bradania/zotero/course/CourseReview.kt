package com.bradania.zotero.course

/** The review scoring rule. */
object CourseReview {
    /**
     * How many of the picked answers match the items' correct answers, compared positionally:
     * each pick against the same item's stored answer.
     */
    fun matched(
        answers: List<Int>,
        items: List<CourseLesson.ReviewItem>,
    ): Int = answers.zip(items).count { (picked, item) -> picked == item.answer }
}

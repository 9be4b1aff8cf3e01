package com.bradania.zotero.course

import com.bradania.zotero.ai.PaperCard
import com.bradania.zotero.reading.guide.AbbreviationDefinition

/** True ⇔ the card came from the bundled course. */
val PaperCard.isCourseLesson: Boolean get() = modelID == "bradania.course.reviewed"

/** A lesson's abbreviations as [AbbreviationDefinition]s; the lesson's 1-based
 *  page (1 when absent) becomes a 0-based index, never below 0.
 */
fun CourseLesson.abbreviationDefinitions(): List<AbbreviationDefinition> =
    abbreviations.map {
        // The long form is passed twice; a page of 0 or less gives index 0, and page 3 gives index
        // 2.
        AbbreviationDefinition(
            it.short,
            it.long,
            it.long,
            maxOf(0, (it.page ?: 1) - 1),
            null,
        )
    }

package com.bradania.zotero.course

import androidx.compose.runtime.internal.StabilityInferred

/** Library section row order: this week's pick always on top, the rest in the given order. */
@StabilityInferred(parameters = 1)
object CourseRows {
    fun pinned(papers: List<CoursePaper>, weekPaperId: String?): List<CourseRowItem> {
        val pick = papers.firstOrNull { it.id == weekPaperId }
        // Identity comparison drops only the pick itself, so an equal paper elsewhere in the list
        // stays among the rest.
        val rest = papers.filter { it !== pick }
        // With no matching id, no row is marked and the order is unchanged.
        return listOfNotNull(pick?.let { CourseRowItem(it, weekPick = true) }) +
            rest.map { CourseRowItem(it, weekPick = false) }
    }
}

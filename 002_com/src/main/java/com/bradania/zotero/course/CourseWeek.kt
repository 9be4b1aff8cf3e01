package com.bradania.zotero.course

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.math.max
import kotlin.math.min

/** Picking the paper behind "Week N". */
@StabilityInferred(parameters = 1)
object CourseWeek {
    /** Id of [field]'s [week]-th paper (1-based), clamped into the field's catalog. Null for an empty
     *  catalog. Papers are ordered by [CoursePaperMeta.fieldOrder]. */
    fun paperId(field: CourseField, week: Int, papers: List<CoursePaperMeta>): String? {
        // The sort is stable, so papers with equal fieldOrder keep their input order.
        val ordered = papers.filter { it.field == field.wire }.sortedBy { it.fieldOrder }
        if (ordered.isEmpty()) return null
        // Week is clamped at both ends: with three papers, week 0 picks the first and week 9 the
        // third.
        val idx = min(max(week, 1), ordered.size) - 1
        return ordered[idx].id
    }
}

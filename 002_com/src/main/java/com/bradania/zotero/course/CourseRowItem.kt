package com.bradania.zotero.course

import androidx.compose.runtime.internal.StabilityInferred

/** One library row: a paper and whether it is this week's pick. */
@StabilityInferred(parameters = 0)
data class CourseRowItem(val paper: CoursePaper, val weekPick: Boolean)

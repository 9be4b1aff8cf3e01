package com.bradania.zotero.course

/** One paper's study material — what [CourseLibrary.materialOf] resolves, with the lesson possibly absent. */
data class CourseMaterial(
    val meta: CoursePaperMeta,
    val lesson: CourseLesson?,
)

/*
 * Reads the stored reading course from course.json and picks this week's paper for the chosen
 * field. The course getter locks on the store while it checks and reads the file. Any parse
 * failure yields null, which weekPaperId passes on as no paper.
 */
package com.bradania.zotero.course

import android.content.SharedPreferences
import java.io.File
import java.time.LocalDate

/**
 * The user's course state: the [ReadingCourse] (its week, start and chosen field) kept in
 * `course.json` under [dir], in the course file format of [ReadingCourse.encodeFile], beside the
 * course [prefs].
 */
class CourseStore(
    private val dir: File,
    private val prefs: SharedPreferences,
) {
    private val file: File get() = File(dir, FILE)

    /** The stored course, or null when none was started or the file does not parse. */
    val course: ReadingCourse?
        get() = synchronized(this) {
            // A missing file means no course was started; it returns null without trying to parse.
            if (!file.isFile) return null
            runCatching { ReadingCourse.decodeFile(file.readText()) }.getOrNull()
        }

    /**
     * The id of this week's paper among [papers]: the chosen field's paper for the week counted
     * from the course start. Null when no course or no known field is stored.
     */
    fun weekPaperId(papers: List<CoursePaperMeta>): String? {
        val course = course ?: return null
        // A course without a chosen field cannot pick among the papers, so no id is returned.
        val field = course.courseField ?: return null
        // A start after today gives no computed week; the stored week is used then.
        val week = ReadingCourse.week(course.startedAtMillis, LocalDate.now()) ?: course.week
        return CourseWeek.paperId(field, week, papers)
    }

    private companion object {
        const val FILE = "course.json"
    }
}

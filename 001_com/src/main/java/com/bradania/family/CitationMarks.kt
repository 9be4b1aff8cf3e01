/*
 * Parses the citation JSON into [CitationMarks], reading both arrays through the shared FamilyJson
 * readers.
 */
package com.bradania.family

import java.time.Instant
import org.json.JSONObject

/**
 * Which LaTeX projects cite which papers (`cited-latex.json`, written by the LaTeX edition).
 */
data class CitationMarks(val projects: List<Project>, val papers: List<Cited>) {
    data class Project(val id: String, val name: String, val lastEdited: Instant?)

    /** One paper and the ids of the projects citing it. */
    data class Cited(val ref: PaperRef, val projects: List<String>)

    companion object {
        /**
         * A paper whose ref is missing or fails PaperRef's checks is dropped, not fatal. A project
         * without an id makes decode throw.
         */
        fun decode(text: String): CitationMarks {
            val o = JSONObject(text)
            return CitationMarks(
                projects = o.objects("projects") {
                    // A missing name reads as empty text. An absent or unparseable lastEdited
                    // becomes null.
                    Project(it.getString("id"), it.optString("name"), it.optInstant("lastEdited"))
                },
                papers = o.objects("papers") { p ->
                    PaperRef.fromJson(p.optJSONObject("ref"))?.let { Cited(it, p.strings("projects")) }
                },
            )
        }
    }
}

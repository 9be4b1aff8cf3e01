package com.bradania.mendeley.family.latex

import com.bradania.family.CitationMarks
import com.bradania.family.CollectionLinks
import java.time.Duration
import java.time.Instant

/**
 * Reads collection links and citation marks for the browse surface, and indexes
 * which projects cite each paper.
 */
object LaTeXMarks {

    /**
     * The window within which a paper is "recently opened".
     */
    val RECENTLY_OPENED: Duration = Duration.ofDays(90)

    /** The collection links [text] decodes to, or null when it is absent or unreadable. */
    fun links(text: String?): CollectionLinks? = text?.let { runCatching { CollectionLinks.decode(it) }.getOrNull() }

    /** The citation marks [text] decodes to, or null when it is absent or unreadable. */
    fun cited(text: String?): CitationMarks? = text?.let { runCatching { CitationMarks.decode(it) }.getOrNull() }

    /** The first project's name and how many others follow it, or null when there are no projects. */
    fun badge(projects: List<CitationMarks.Project>): Badge? =
        projects.firstOrNull()?.let { Badge(it.name, projects.size - 1) }

    /** The projects citing each paper of one [edition], by paper. */
    class Index(marks: CitationMarks, edition: String) {
        /** The marked projects, by id. */
        private val projects: Map<String, CitationMarks.Project> =
            marks.projects.associateBy { it.id }

        /**
         * Each paper's project ids are merged across its entries and duplicates dropped before
         * lookup, so a project marked twice for one paper is listed once; ids with no matching
         * project are skipped.
         */
        private val byPaper: Map<LaTeXCatalogue.PaperKey, List<CitationMarks.Project>> =
            marks.papers.filter { it.ref.edition == edition }
                .groupBy({ LaTeXCatalogue.PaperKey(it.ref.library, it.ref.id) }, { it.projects })
                .mapValues { (_, ids) -> ids.flatten().distinct().mapNotNull { projects[it] }
                    // Most recently edited first, ties by name.
                    .sortedWith(compareByDescending<CitationMarks.Project> { it.lastEdited }.thenBy { it.name }) }
                // A paper none of whose projects are known is left out.
                .filterValues { it.isNotEmpty() }

        /**
         * True also when every marked paper belongs to another edition or names only unknown
         * projects.
         */
        val isEmpty: Boolean get() = byPaper.isEmpty()

        fun projects(library: String, id: String): List<CitationMarks.Project> =
            byPaper[LaTeXCatalogue.PaperKey(library, id)].orEmpty()

        /**
         * True exactly when projects() would return a non-empty list, since empty entries are
         * filtered out of byPaper.
         */
        fun isCited(library: String, id: String): Boolean = LaTeXCatalogue.PaperKey(library, id) in byPaper
    }

    /**
     * A project badge: the first project's name, then how many more trail it.
     */
    data class Badge(val name: String, val others: Int)

    /**
     * Whether a paper was read but not cited: it is not cited, and it either holds
     * highlights or was opened within [RECENTLY_OPENED] before [now].
     */
    fun readNotCited(cited: Boolean, hasHighlights: Boolean, lastOpened: Instant?, now: Instant): Boolean =
        !cited && (hasHighlights || (lastOpened != null && !lastOpened.isBefore(now.minus(RECENTLY_OPENED))))
}

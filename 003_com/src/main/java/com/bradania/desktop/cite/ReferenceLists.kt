package com.bradania.desktop.cite

import org.json.JSONObject

/**
 * Read-only view of the parsed bibliography blocks.
 */
class ReferenceLists(
    val entries: List<ReferenceListEntry>,
    /** For each reference list, the page-index range it spans. */
    val listPages: List<IntRange>,
    /** Page indices at which list numbering restarts. */
    private val restarts: List<Int>,
    /** Per-page reference spans. */
    val spans: List<ReferenceSpan>,
) {
    /**
     * Lists with no entries have no key here, so entriesOf returns an empty list for them.
     */
    private val byList: Map<Int, List<ReferenceListEntry>> = entries.groupBy { it.list }

    val isEmpty: Boolean get() = entries.isEmpty()

    /**
     * The list a reference on [pageIndex] belongs to, given the candidate lists
     * that contain it. With a single candidate there is no ambiguity; with
     * several, prefer the list whose pages contain [pageIndex]. Otherwise choose
     * between the nearest preceding and following candidate lists: the following
     * one if a restart lies after the end of the preceding list and at or before
     * [pageIndex], else the preceding one.
     */
    fun listFor(pageIndex: Int, candidates: Set<Int>): Int? {
        // No candidate lists means the reference cannot be placed.
        if (candidates.isEmpty()) return null
        // A lone candidate is returned even if its pages lie far from pageIndex.
        if (candidates.size == 1) return candidates.first()
        val ordered = candidates.sorted()
        // A list whose page range covers pageIndex wins outright; the lowest index is taken if
        // several do.
        ordered.firstOrNull { pageIndex in listPages[it] }?.let { return it }
        // The nearest candidate ending before pageIndex and the nearest one starting after it;
        // either may be absent.
        val prev = ordered.lastOrNull { listPages[it].last < pageIndex }
        val next = ordered.firstOrNull { listPages[it].first > pageIndex }
        return when {
            prev == null -> next
            next == null -> prev
            // A restart signals the later list has started by this page.
            restarts.any { it > listPages[prev].last && it <= pageIndex } -> next
            else -> prev
        }
    }

    /** Entries belonging to one reference list. */
    fun entriesOf(list: Int): List<ReferenceListEntry> = byList[list].orEmpty()

    companion object {
        val EMPTY = ReferenceLists(emptyList(), emptyList(), emptyList(), emptyList())

        /**
         * Parse an AST JSON document into reference lists, returning [EMPTY]
         * if parsing fails.
         */
        fun parse(
            astJson: String,
            hyphenBroken: (Int, Int) -> Boolean = { _, _ -> false },
        ): ReferenceLists =
            runCatching { ReferenceListBuilder(JSONObject(astJson), hyphenBroken).build() }
                .getOrDefault(EMPTY)
    }
}

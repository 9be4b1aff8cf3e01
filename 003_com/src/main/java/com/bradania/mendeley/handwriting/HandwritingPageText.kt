package com.bradania.mendeley.handwriting

/**
 * Recognised text for one page.
 *
 * [text] is the page's recognised text, [indexable] the string used for searching the page, and
 * [rows] the recognised rows with their bounds and alternatives.
 */
data class HandwritingPageText(
    val text: String,
    val indexable: String,
    val rows: List<RecognizedRow>,
) {
    /** Bounds of every row whose text or any alternative contains the normalized [query]. When no
     *  row matches on its own but a part of [indexable] does, the union of all row bounds. */
    fun matchBounds(query: String): List<InkBox> {
        val needle = HandwritingSearch.normalize(query)
        // An empty needle would match every row, since contains("") is always true, so nothing is
        // returned instead.
        if (needle.isEmpty()) return emptyList()
        val rowHits = rows.filter { row ->
            HandwritingSearch.normalize(row.text).contains(needle) ||
                row.alternatives.any { HandwritingSearch.normalize(it).contains(needle) }
        }
        // Row hits win; the page-level check only runs when no single row holds the whole needle.
        if (rowHits.isNotEmpty()) return rowHits.map { it.bounds }
        // Splitting on PART keeps a match from spanning the boundary between two parts.
        val pageHit = indexable.split(PART)
            .any { HandwritingSearch.normalize(it).contains(needle) }
        // With no rows the union is null, so the result is empty.
        if (pageHit) return listOfNotNull(InkBox.unionOf(rows.map { it.bounds }))
        return emptyList()
    }

    companion object {
        /** Separator between the parts of [indexable]. */
        private const val PART = "\ue000"

        val EMPTY = HandwritingPageText(text = "", indexable = "", rows = emptyList())
    }
}

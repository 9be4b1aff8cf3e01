/*
 * Holds one page's recognised handwriting and finds where a search query falls on it. matchBounds
 * normalizes the query and each candidate text through HandwritingSearch. It returns the bounds of
 * the matching rows, or, failing that, the union of all row bounds when a part of the indexable
 * text matches. cached reads one stored page back from a SQLite page index. It rebuilds the
 * indexable text from the stored search text and the rows from JSON through HandwritingIndexer.
 */
package com.bradania.mendeley.handwriting

import com.bradania.zotero.handwriting.HandwritingIndexer
import com.bradania.zotero.handwriting.HandwritingSearch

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
        // The query is normalized once here, and every text it is compared with below goes through
        // the same normalize call, so both sides of each contains check are in the same form.
        val needle = HandwritingSearch.normalize(query)
        // An empty needle would match every row, since contains("") is always true, so nothing is
        // returned instead.
        if (needle.isEmpty()) return emptyList()
        // A row matches when its main text or any one alternative contains the needle. filter
        // keeps row order, so the bounds come back in row order.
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

        /**
         * On this page matchBounds returns an empty list for any query, because there are no rows
         * and the union of no bounds is null.
         */
        val EMPTY = HandwritingPageText(text = "", indexable = "", rows = emptyList())

        /**
         * The stored text of one indexed page (file [path], [variant], [pageKey]) in the page
         * index database [db]; a failure when the page or the database can't be read.
         */
        fun cached(db: java.io.File, path: String, variant: String, pageKey: Int): Result<HandwritingPageText> = runCatching {
            // Each call opens its own connection, and use closes the connection, statement and
            // result set. Any exception, including a missing SQLite JDBC driver, becomes a failed
            // Result through runCatching.
            java.sql.DriverManager.getConnection("jdbc:sqlite:${db.absolutePath}").use { c ->
                c.prepareStatement("SELECT text, searchText, rows FROM ink_pages WHERE path = ? AND variant = ? AND pageKey = ?").use { st ->
                    st.setString(1, path); st.setString(2, variant); st.setInt(3, pageKey)
                    // Only the first matching row is read. A missing row throws
                    // NoSuchElementException, which becomes a failure. Stored search text without
                    // PART gives an empty indexable, through substringAfter's default.
                    st.executeQuery().use { rs ->
                        if (!rs.next()) throw java.util.NoSuchElementException("page not indexed")
                        // The search text is the folded text and the folded indexable text joined
                        // by PART; the second half stands in for the indexable text.
                        HandwritingPageText(
                            text = rs.getString(1),
                            indexable = rs.getString(2).substringAfter(PART, ""),
                            rows = HandwritingIndexer.rowsFromJson(rs.getString(3)),
                        )
                    }
                }
            }
        }
    }
}

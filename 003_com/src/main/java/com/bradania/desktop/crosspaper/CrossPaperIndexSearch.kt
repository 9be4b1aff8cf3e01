/*
 * Finds indexed pages containing every whitespace-separated query term, returning at most limit
 * rows mapped back to the papers currently listed by papers(). Terms of at least three code points
 * go through full-text MATCH with a highlighted snippet. Any shorter term switches the whole query
 * to escaped LIKE filters, with an excerpt built from the page body. Rows whose path matches no
 * listed paper are dropped, so fewer than limit hits can come back.
 */
package com.bradania.desktop.crosspaper

internal suspend fun CrossPaperIndex.searchTerms(query: String, limit: Int): List<CrossPaperIndex.Hit> {
    // "  foo  bar " gives [foo, bar]; a blank query returns empty without opening the database.
    val terms = query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (terms.isEmpty()) return emptyList()
    val byPath = papers().associateBy { it.openPaper.file.absolutePath }
    val rows = mutableListOf<Triple<String, Int, String>>()
    connect().use { c ->
        // MATCH is used only when every term has at least 3 code points;
        // otherwise the search falls back to LIKE on the body.
        val ftsPlain = terms.all { it.codePointCount(0, it.length) >= 3 }
        if (ftsPlain) {
            // Quoting each term, with inner quotes doubled (a"b becomes "a""b"), makes MATCH treat
            // it as text rather than syntax; space-joined terms must all match.
            val match = terms.joinToString(" ") { "\"${it.replace("\"", "\"\"")}\"" }
            c.prepareStatement("SELECT path, page, snippet(page_text, 2, '[', ']', '…', 16) FROM page_text WHERE page_text MATCH ? LIMIT ?").use { st ->
                st.setString(1, match); st.setInt(2, limit)
                st.executeQuery().use { rs -> while (rs.next()) rows += Triple(rs.getString(1), rs.getInt(2), rs.getString(3)) }
            }
        } else {
            val clauses = terms.joinToString(" AND ") { "body LIKE ? ESCAPE '\\'" }
            c.prepareStatement("SELECT path, page, body FROM page_text WHERE $clauses LIMIT ?").use { st ->
                terms.forEachIndexed { i, t ->
                    st.setString(i + 1, "%" + t.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%")
                }
                // The limit placeholder comes after one placeholder per term.
                st.setInt(terms.size + 1, limit)
                st.executeQuery().use { rs ->
                    while (rs.next()) rows += Triple(rs.getString(1), rs.getInt(2), excerpt(rs.getString(3), terms.first()))
                }
            }
        }
    }
    // Whitespace in each snippet is collapsed to single spaces and trimmed.
    return rows.mapNotNull { (path, page, snippet) ->
        byPath[path]?.let {
            CrossPaperIndex.Hit(it, page, snippet.replace(Regex("\\s+"), " ").trim())
        }
    }
}

/*
 * Runs the full-text half of handwriting search. search splits the query terms by length, makes
 * sure the external-content trigram table exists, rebuilds it from ink_pages, and joins matches
 * back to ink_pages by rowid. Short terms become LIKE filters in the same query, and rows reach
 * the callback in rank order.
 */
package com.bradania.desktop.crosspaper

import java.io.File

/**
 * Full-text search over the handwriting page index: an FTS5 trigram index kept over
 * `ink_pages.searchText` (external content), rebuilt from the table before each search so it
 * follows every stored or removed page. Throws when the database or FTS5 is unavailable; the
 * caller then falls back to a LIKE scan.
 */
internal object InkFts5 {
    /**
     * Pages whose search text holds every folded term of [primaryFolded] and every [areaTerms]
     * entry, restricted to [path] when given, best match first; each is handed to [emit] as
     * (path, variant, page key, PDF page). [tokens] are the query's raw tokens: with none of them
     * searchable (trigrams need three characters) nothing is emitted.
     */
    fun search(
        db: File,
        tokens: List<String>,
        primaryFolded: List<String>,
        areaTerms: List<String>,
        path: String?,
        limit: Int,
        emit: (String, String, Int, Int?) -> Unit,
    ) {
        // A missing file returns before any connection is opened, so a search never creates the
        // database.
        if (!db.isFile || tokens.isEmpty()) return
        // Area terms are normalized here, while primary terms arrive already folded. Length is
        // counted in code points, so "ab" goes to shortTerms and "abc" stays in terms.
        val (terms, shortTerms) = (primaryFolded + areaTerms.map { com.bradania.zotero.handwriting.HandwritingSearch.normalize(it) })
            .partition { it.codePointCount(0, it.length) >= 3 }
        if (terms.isEmpty()) return
        // Each term is one quoted FTS5 string; an embedded quote is doubled.
        val match = terms.joinToString(" AND ") { "\"" + it.replace("\"", "\"\"") + "\"" }
        // The empty setup block creates no ink_pages table here, so if that table is absent the
        // rebuild throws and the caller falls back.
        openCrossPaperDatabase(db) { }.use { c ->
            c.createStatement().use { st ->
                st.executeUpdate(
                    "CREATE VIRTUAL TABLE IF NOT EXISTS ink_pages_fts USING fts5(searchText, content='ink_pages', tokenize='trigram')",
                )
                // The rebuild re-reads every ink_pages row on each search, so stored and removed
                // pages show up without triggers, at a cost that grows with the table.
                st.executeUpdate("INSERT INTO ink_pages_fts(ink_pages_fts) VALUES('rebuild')")
            }
            c.prepareStatement(
                "SELECT p.path, p.variant, p.pageKey, p.pdfPage FROM ink_pages_fts f JOIN ink_pages p ON p.rowid = f.rowid " +
                    "WHERE ink_pages_fts MATCH ?" + shortTerms.joinToString("") { " AND p.searchText LIKE ? ESCAPE '\\'" } +
                    "${if (path != null) " AND p.path = ?" else ""} ORDER BY f.rank LIMIT ?",
            ).use { st ->
                var i = 1
                // For tokens "ab" and "abcd", this binds "abcd" as the whole MATCH string and
                // "%ab%" below.
                st.setString(i++, match)
                // Terms too short for trigrams are required as plain substrings.
                shortTerms.forEach {
                    // The backslash is escaped first, so the backslashes added for % and _ are not
                    // doubled again. For example, "a_" becomes "%a\_%".
                    st.setString(i++, "%" + it.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%")
                }
                if (path != null) st.setString(i++, path)
                st.setInt(i, limit)
                st.executeQuery().use { rs ->
                    while (rs.next()) emit(rs.getString(1), rs.getString(2), rs.getInt(3), rs.getObject(4) as? Int)
                }
            }
        }
    }
}

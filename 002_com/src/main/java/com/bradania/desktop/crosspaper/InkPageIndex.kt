/*
 * Keeps handwriting page text in the ink_pages table of the per-profile cross-paper database and
 * serves it to the indexer and to search. Every method opens its own connection through connect,
 * which creates the table when needed, and closes it when done. The indexer compares stamps from
 * inkPageStamps, writes changed pages with storeInkPage, and prunes with removeInkPages and
 * removeInkFiles. search first tries InkFts5 and runs a LIKE scan over the same searchText column
 * when that fails or finds nothing. Each hit loads its page text from HandwritingPageText's cache.
 */
package com.bradania.desktop.crosspaper

import android.content.Context
import com.bradania.zotero.handwriting.HandwritingIndexer
import com.bradania.mendeley.handwriting.HandwritingPageText
import com.bradania.zotero.handwriting.HandwritingSearch
import com.bradania.zotero.zotero.AccountStore
import java.io.File
import java.sql.Connection
import java.sql.Types
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handwriting page-text index stored in the cross-paper database. Calls block on JDBC, so call
 * from a background dispatcher.
 */
class InkPageIndex(context: Context, profileId: String = AccountStore.activeIdOrAnonymous) : HandwritingIndexer.PageStore {

    /**
     * The file is resolved once at construction, so the instance keeps pointing at this profile's
     * database even if the active account changes later.
     */
    private val dbFile: File = crossPaperDatabase(context, profileId)

    private fun connect(): Connection {
        // The block runs on every connect, and the CREATE TABLE IF NOT EXISTS is a no-op once the
        // table exists.
        return openCrossPaperDatabase(dbFile) { st ->
            // One row per (file, variant, page); `pdfPage` is null when the page has no PDF page.
            // `searchText` holds the normalized text and the normalized indexable text.
            st.executeUpdate(
                "CREATE TABLE IF NOT EXISTS ink_pages(path TEXT NOT NULL, variant TEXT NOT NULL, pageKey INTEGER NOT NULL, pdfPage INTEGER, " +
                    "stamp TEXT NOT NULL, signature TEXT NOT NULL, text TEXT NOT NULL, searchText TEXT NOT NULL, rows TEXT NOT NULL, " +
                    "PRIMARY KEY(path, variant, pageKey))",
            )
        }
    }

    /** Every indexed page for [path] as (variant, page key) → stamp and signature. */
    override fun inkPageStamps(path: String): Map<HandwritingIndexer.PageKey, HandwritingIndexer.PageStamp> =
        connect().use { db ->
            db.prepareStatement("SELECT variant, pageKey, stamp, signature FROM ink_pages WHERE path = ?").use { st ->
                st.setString(1, path)
                // A path with no indexed pages gives an empty map, not an error.
                st.executeQuery().use { rs ->
                    val out = HashMap<HandwritingIndexer.PageKey, HandwritingIndexer.PageStamp>()
                    // Each (variant, pageKey) appears once per path because of the primary key, so
                    // no entry is overwritten.
                    while (rs.next()) out[HandwritingIndexer.PageKey(rs.getString(1), rs.getInt(2))] = HandwritingIndexer.PageStamp(rs.getString(3), rs.getString(4))
                    out
                }
            }
        }

    /**
     * INSERT OR REPLACE overwrites any row with the same (path, variant, pageKey). Storing a page
     * again therefore replaces its stamp, signature, text and rows instead of adding a duplicate.
     */
    override fun storeInkPage(row: HandwritingIndexer.PageRow) {
        // The private-use separator keeps a LIKE term from matching across the join of the two
        // halves. It also lets row-key terms be told apart from plain text.
        val searchText = HandwritingSearch.normalize(row.text) + "\ue000" + HandwritingSearch.normalize(row.indexable)
        connect().use { db ->
            db.prepareStatement("INSERT OR REPLACE INTO ink_pages(path, variant, pageKey, pdfPage, stamp, signature, text, searchText, rows) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)")
                .use { st ->
                    st.setString(1, row.path); st.setString(2, row.key.variant); st.setInt(3, row.key.pageKey)
                    // A null pdfPage is bound as SQL NULL, and search reads it back as a null Int.
                    row.pdfPage?.let { st.setInt(4, it) } ?: st.setNull(4, Types.INTEGER)
                    st.setString(5, row.stamp.stamp); st.setString(6, row.stamp.signature)
                    st.setString(7, row.text); st.setString(8, searchText); st.setString(9, row.rowsJson)
                    st.executeUpdate()
                }
        }
    }

    override fun removeInkPages(path: String, keys: Collection<HandwritingIndexer.PageKey>) {
        // An empty key set returns before opening a connection.
        if (keys.isEmpty()) return
        connect().use { db ->
            db.autoCommit = false
            try {
                // Keys that match no row are ignored by the DELETE.
                db.prepareStatement("DELETE FROM ink_pages WHERE path = ? AND variant = ? AND pageKey = ?").use { st ->
                    for (k in keys) { st.setString(1, path); st.setString(2, k.variant); st.setInt(3, k.pageKey); st.addBatch() }
                    st.executeBatch()
                }
                db.commit()
            } finally { db.autoCommit = true }
        }
    }

    /** Drop every indexed page whose file is not in [notIn]. */
    override fun removeInkFiles(notIn: Set<String>) {
        // notIn lists the paths that should stay, so an empty set removes every indexed page.
        connect().use { db ->
            val dead = mutableListOf<String>()
            db.createStatement().use { st ->
                st.executeQuery("SELECT DISTINCT path FROM ink_pages").use { rs ->
                    while (rs.next()) rs.getString(1).let { if (it !in notIn) dead.add(it) }
                }
            }
            // The dead paths are collected first and the result set is closed before any delete
            // runs. The batch only runs when there is a path to delete.
            db.prepareStatement("DELETE FROM ink_pages WHERE path = ?").use { st ->
                for (p in dead) { st.setString(1, p); st.addBatch() }
                if (dead.isNotEmpty()) st.executeBatch()
            }
        }
    }

    /** Drop every indexed handwriting page. */
    fun removeAll() {
        // Without this check, connect would create the database file just to empty it.
        if (!dbFile.isFile) return // no database file yet: nothing to clear
        connect().use { db -> db.createStatement().use { st -> st.executeUpdate("DELETE FROM ink_pages") } }
    }

    /** Total indexed handwriting pages. */
    fun pageCount(): Int {
        // A missing database counts as zero pages, and no file is created.
        if (!dbFile.isFile) return 0
        // COUNT(*) always yields one row, so the else branch only guards an empty result set.
        return connect().use { db ->
            db.createStatement().use { st -> st.executeQuery("SELECT COUNT(*) FROM ink_pages").use { rs -> if (rs.next()) rs.getInt(1) else 0 } }
        }
    }

    /** One handwriting hit: which file and page matched, a snippet, and the matched page text.
     *  [pageKey] is the page id within [variant]; [pdfPage] is null when the page has no PDF page. */
    data class Hit(val path: String, val variant: String, val pageKey: Int, val pdfPage: Int?, val snippet: String, val page: HandwritingPageText) {
        /** The PDF page when there is one, otherwise the page key. */
        val displayPage: Int get() = pdfPage ?: pageKey
    }

    /** Search handwritten page text. Multi-term queries are an implicit AND. */
    suspend fun search(query: String, path: String? = null, limit: Int = 200): List<Hit> =
        withContext(Dispatchers.IO) {
            // The file is captured once, so cached page text and the FTS search read the same
            // database.
            val liveDb = dbFile
            // Both the FTS path and the LIKE path add to this list through emit. return@buildList
            // ends the block with whatever has been added so far.
            buildList {
                val qtoks = HandwritingSearch.tokens(query)
                // A query with no tokens gives no hits and opens no database.
                if (qtoks.isEmpty()) return@buildList
                // Terms ending in ROW_KEY_MARKER match the row-key half; the rest are plain words.
                val primary = qtoks.filterNot { it.endsWith(DivaIndex.ROW_KEY_MARKER) }
                // primary stays unfolded for the snippet, while primaryFolded is what the FTS
                // search matches.
                val primaryFolded = primary.map { HandwritingSearch.normalize(it) }
                // trimEnd removes every trailing copy of the marker, not just the last one.
                val areaTerms = qtoks.filter { it.endsWith(DivaIndex.ROW_KEY_MARKER) }.map { it.trimEnd(DivaIndex.ROW_KEY_MARKER) }
                // When the cached page text fails to load, the hit still carries an empty page
                // instead of being dropped.
                val emit: (String, String, Int, Int?) -> Unit = { p, variant, pk, ppn ->
                    val page = HandwritingPageText.cached(liveDb, p, variant, pk).getOrNull() ?: HandwritingPageText.EMPTY
                    add(Hit(p, variant, pk, ppn, HandwritingSearch.snippet(page.text, primary.firstOrNull() ?: query), page))
                }
                // A failing full-text search drops any hits it already emitted, so the LIKE scan
                // below starts from an empty list. Any full-text hit returns at once, skipping the
                // scan.
                runCatching { InkFts5.search(liveDb, qtoks, primaryFolded, areaTerms, path, limit) { p, variant, pk, ppn -> emit(p, variant, pk, ppn) } }.getOrElse { clear() }
                // An FTS search that ran but matched nothing also falls through to the LIKE scan.
                if (isNotEmpty()) return@buildList

                // The plain-word terms are used when there are any. A query made only of row-key
                // terms falls back to all tokens, so it still has a LIKE term. Terms that escape
                // to empty are dropped, since "%%" would match every row.
                val terms = qtoks.filterNot { it.endsWith(DivaIndex.ROW_KEY_MARKER) }.map(HandwritingSearch::escapeForLike).filter { it.isNotEmpty() }.ifEmpty { qtoks.map(HandwritingSearch::escapeForLike).filter { it.isNotEmpty() } }
                if (terms.isEmpty()) return@buildList
                // Unlike on the FTS path, area terms are only escaped here and are not normalized.
                val areaEsc = qtoks.filter { it.endsWith(DivaIndex.ROW_KEY_MARKER) }.map { HandwritingSearch.escapeForLike(it.trimEnd(DivaIndex.ROW_KEY_MARKER)) }
                // Each term must appear somewhere in searchText, which gives the implicit AND. The
                // backslash escape lets escaped % and _ match literally.
                val like = terms.joinToString(" AND ") { "searchText LIKE ? ESCAPE '\\'" }
                // Each area clause starts with AND, so the string appends directly after the
                // joined term clauses.
                val areaLike = areaEsc.joinToString("") { " AND searchText LIKE ? ESCAPE '\\'" }
                try {
                    // The LIKE scan orders by path, variant and page key rather than by rank, so
                    // hits come grouped per file. A connection or SQL failure is caught below, and
                    // any hits added before it are kept.
                    connect().use { db ->
                        db.prepareStatement("SELECT path, variant, pageKey, pdfPage FROM ink_pages WHERE $like$areaLike${if (path != null) " AND path = ?" else ""} ORDER BY path, variant, pageKey LIMIT ?").use { st ->
                            var i = 1
                            // Parameters are bound in the same order the placeholders were built:
                            // terms, then area terms, then the optional path, then the limit.
                            for (t in terms) st.setString(i++, "%$t%")
                            for (t in areaEsc) st.setString(i++, "%$t%")
                            if (path != null) st.setString(i++, path)
                            st.setInt(i, limit)
                            // getObject is used so that a NULL pdfPage comes back as null and not
                            // 0.
                            st.executeQuery().use { rs -> while (rs.next()) emit(rs.getString(1), rs.getString(2), rs.getInt(3), rs.getObject(4) as? Int) }
                        }
                    }
                } catch (_: Exception) { /* no such DB, or unreadable: empty result */ }
            }
        }
}

/*
 * Caches tables built from ASTs, keyed by file id, build stamp and block count, so repeated calls
 * for the same AST skip rebuilding. The table is built outside the lock, and clear empties the
 * cache.
 */
package com.bradania.zotero.reading.guide

import org.json.JSONObject

object AbbreviationIndex {
    private data class Key(val fileId: String, val builtAt: String, val blocks: Int)

    private val lock = Any()

    // Most recently used tables first; the oldest entry is dropped beyond CAPACITY.
    private val tables = mutableListOf<Pair<Key, AbbreviationTable>>()
    private const val CAPACITY = 4

    fun table(ast: JSONObject): AbbreviationTable {
        val key = Key(
            fileId = ast.optString("fileId"),
            builtAt = ast.optString("builtAt"),
            blocks = ast.optJSONArray("blocks")?.length() ?: 0
        )
        synchronized(lock) {
            tables.firstOrNull { it.first == key }?.let { return it.second }
        }
        val table = AbbreviationTable.of(ast)
        synchronized(lock) {
            // Another thread may have stored this key while the table was being built, so the old
            // entry is removed to keep one entry per key.
            tables.removeAll { it.first == key }
            tables.add(0, key to table)
            while (tables.size > CAPACITY) tables.removeAt(tables.size - 1)
        }
        return table
    }

    fun clear() {
        synchronized(lock) { tables.clear() }
    }
}

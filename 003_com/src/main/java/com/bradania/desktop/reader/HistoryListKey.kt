/*
 * Maps an index into rows to the key computed for that row.
 */
package com.bradania.desktop.reader

class HistoryListKey(
    private val key: Function1<Any?, Any>,
    val rows: List<Any?>
): Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(rows[index])
    }
}

/*
 * Resolves the content type for the history row found at an index.
 */
package com.bradania.desktop.reader

class HistoryListContentType(
val contentType: Function1<Any?, Any?>,
val rows: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(rows[index])
    }
}

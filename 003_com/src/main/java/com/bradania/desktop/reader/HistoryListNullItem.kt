/*
 * Ignores whatever it receives and returns null, and holds no state.
 */
package com.bradania.desktop.reader

object HistoryListNullItem : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}

/*
 * A function that discards its input and returns null on every call.
 */
package com.bradania.desktop.reader

object BookmarkListNullItem : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}

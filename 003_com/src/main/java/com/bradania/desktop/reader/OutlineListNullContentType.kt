/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.bradania.desktop.reader

object OutlineListNullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}

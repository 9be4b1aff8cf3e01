/*
 * A per-item function that ignores its item and always returns null.
 */
package com.bradania.desktop.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

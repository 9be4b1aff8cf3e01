/*
 * A key function that ignores its item and always returns null.
 */
package com.bradania.desktop.similar

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

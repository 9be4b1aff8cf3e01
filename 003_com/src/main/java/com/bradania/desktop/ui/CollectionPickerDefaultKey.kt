/*
 * Key function that ignores its item and always returns null.
 */
package com.bradania.desktop.ui

object CollectionPickerDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

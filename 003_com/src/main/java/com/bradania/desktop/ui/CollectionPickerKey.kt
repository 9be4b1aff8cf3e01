/*
 * Turns a list index into an item key by applying the key function to the folder at that index.
 */
package com.bradania.desktop.ui

import com.bradania.mendeley.mendeley.MendeleyClient

class CollectionPickerKey(
    private val key: (MendeleyClient.RemoteFolder) -> Any?,
    private val items: List<MendeleyClient.RemoteFolder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

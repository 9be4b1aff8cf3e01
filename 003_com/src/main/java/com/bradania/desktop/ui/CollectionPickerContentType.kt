/*
 * Turns a list index into a content type by applying the folder function to the folder at that
 * index.
 */
package com.bradania.desktop.ui

import com.bradania.mendeley.mendeley.MendeleyClient

class CollectionPickerContentType(
    private val contentType: (MendeleyClient.RemoteFolder) -> Any?,
    private val items: List<MendeleyClient.RemoteFolder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

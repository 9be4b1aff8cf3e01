/*
 * Wraps a per-document function so it can be called with a list index, applying it to
 * items[index].
 */
package com.bradania.desktop.ui

import com.bradania.mendeley.mendeley.MendeleyClient

class ItemContentTypeMapper(private val contentType: ((MendeleyClient.RemoteDocument) -> Any?
), items: List<MendeleyClient.RemoteDocument>) : (Int) -> Any? {
    val items = items

    override operator fun invoke(index: Int) = contentType(items[index])
}

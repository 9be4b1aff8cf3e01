/*
 * Turns a per-document key function into an index-based one by looking the index up in items.
 */
package com.bradania.desktop.ui

import com.bradania.mendeley.mendeley.MendeleyClient

class ItemKeyMapper(private val key: ((MendeleyClient.RemoteDocument) -> Any), items: List<MendeleyClient.RemoteDocument>) : (Int) -> Any {
    val items = items

    override operator fun invoke(index: Int) = key(items[index])
}

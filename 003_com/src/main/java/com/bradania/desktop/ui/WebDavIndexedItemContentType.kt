/*
 * Gives every index a null content type, so all rows share one type.
 */
package com.bradania.desktop.ui

import com.bradania.mendeley.webdav.WebDavItem

private class WebDavIndexedItemContentType(private val items: List<WebDavItem>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

/*
 * Runs an ink search for a query within one document, building a new InkPageIndex on each call.
 */
package com.bradania.desktop.reader

import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.mendeley.AccountStore

internal suspend fun inkSearchQuery(documentPath: String, query: String): List<InkPageIndex.Hit> {
    val ink = InkPageIndex(DesktopPlatform.context, AccountStore.activeIdOrAnonymous)
    return ink.search(query, documentPath)
}

package com.bradania.desktop.reader

import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.zotero.AccountStore

/** Searches the active account's handwriting index for [query] within [path]; returns page hits. */
internal suspend fun ReaderState.inkSearch(query: String, path: String): List<InkPageIndex.Hit> =
    InkPageIndex(DesktopPlatform.context, AccountStore.activeIdOrAnonymous)
        .search(query, path)

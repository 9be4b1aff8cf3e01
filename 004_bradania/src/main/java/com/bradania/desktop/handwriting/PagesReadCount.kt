package com.bradania.desktop.handwriting

import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.zotero.AccountStore

/** The active profile's indexed-page count; zero if it cannot be read. */
fun pagesReadCount(): Int = runCatching {
    // Reads the active profile, falling back to the anonymous one when no account is active.
    InkPageIndex(
        DesktopPlatform.context,
        AccountStore.activeIdOrAnonymous,
    ).pageCount()
}.getOrDefault(0)

package com.bradania.desktop.handwriting

import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.mendeley.AccountStore

/**
 * The number of pages in the active account's ink index, or 0 if it cannot be read.
 */
fun pagesReadCount(): Int = runCatching {
    // Any failure opening or counting the index yields 0 rather than an exception.
    InkPageIndex(
        DesktopPlatform.context,
        AccountStore.activeIdOrAnonymous,
    ).pageCount()
}.getOrDefault(0)

package com.bradania.desktop.handwriting

import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.mendeley.AccountStore

/** Removes the page index of every known account and of the anonymous profile, then resets the count. */
fun clearPageIndexes() {
    // Adding "anonymous" covers the profile used with no account; distinct keeps it from being
    // cleared twice.
    val accountIds = (AccountStore.accounts.map { it.id } + "anonymous").distinct()
    for (accountId in accountIds) {
        // A failing index is skipped so the remaining accounts are still cleared.
        runCatching { InkPageIndex(DesktopPlatform.context, accountId).removeAll() }
    }
    DesktopHandwriting.pagesRead = 0
}

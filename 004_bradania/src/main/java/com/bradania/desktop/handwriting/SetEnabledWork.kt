package com.bradania.desktop.handwriting

import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.zotero.AccountStore

internal fun setEnabledWork() {
    // Clears the ink page index of every known profile, the anonymous one
    // included; a failure on one profile does not stop the others.
    val profiles = (AccountStore.accounts.map { it.id } + "anonymous").distinct()
    profiles.forEach { id ->
        runCatching { InkPageIndex(DesktopPlatform.context, id).removeAll() }
    }
    // The counter is reset after the indexes are cleared, even if some clears failed.
    DesktopHandwriting.pagesRead = 0
}

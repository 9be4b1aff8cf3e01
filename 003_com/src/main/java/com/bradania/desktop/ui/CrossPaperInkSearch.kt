package com.bradania.desktop.ui

import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.mendeley.AccountStore

/** Searches the handwriting index and joins each hit to its paper in [index]; hits without a paper are dropped. */
internal suspend fun searchCrossPaperInkHits(index: CrossPaperIndex, query: String): List<CrossPaperInkHit> {
    // If two papers share an absolute path, the later one wins the map entry.
    val byPath = index.papers().associateBy { it.openPaper.file.absolutePath }
    val ink = InkPageIndex(DesktopPlatform.context, AccountStore.activeIdOrAnonymous)
    // Only hits whose path exactly matches a paper file path are kept; the order follows the ink
    // search results.
    return ink.search(query).mapNotNull { hit -> byPath[hit.path]?.let { CrossPaperInkHit(it, hit) } }
}

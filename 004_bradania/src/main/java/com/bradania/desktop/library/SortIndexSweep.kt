package com.bradania.desktop.library

import com.bradania.zotero.annotations.SortIndexSweepRunner

/** Runs the sort-index sweep if it is due. */
internal suspend fun DesktopLibrary.sweepSortIndexes() {
    // Deciding whether the sweep is due is left to the runner; this call never checks.
    SortIndexSweepRunner.runIfNeeded(context, client)
}

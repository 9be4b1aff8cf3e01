/*
 * Adapts WatchFolderFiles.looksLikePdf into a plain function value so it can filter scan entries
 * directly.
 */
package com.bradania.desktop.watch

import com.bradania.zotero.sync.WatchedFolderScan

/** Filters scan entries through [WatchFolderFiles.looksLikePdf]. */
internal class PdfEntryCheck(private val files: WatchFolderFiles) : (WatchedFolderScan.Entry) -> Boolean {
    override fun invoke(entry: WatchedFolderScan.Entry): Boolean = files.looksLikePdf(entry)
}

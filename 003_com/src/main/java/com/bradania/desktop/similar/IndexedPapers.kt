/*
 * Lists the papers held in one profile's cross-paper index, reading the index on the IO dispatcher
 * so that callers suspend instead of blocking.
 */
package com.bradania.desktop.similar

import android.content.Context
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.workspace.OpenPaper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Every paper read into the index of [profileId]. */
suspend fun indexedPapers(context: Context, profileId: String): List<OpenPaper> =
    withContext(Dispatchers.IO) {
        // Each index entry is reduced to its open paper.
        CrossPaperIndex(context, profileId).papers().map { it.openPaper }
    }

/*
 * Refreshes the bibliography of each paper in the batch and ignores the paired strings.
 */
package com.bradania.desktop.family

import com.bradania.desktop.cite.PaperBibliography
import com.bradania.desktop.workspace.OpenPaper
import kotlinx.coroutines.CoroutineScope

internal class RefreshStaleAction(
    private val batch: List<Pair<String, OpenPaper>>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val openPapers = batch
        // runCatching discards failures, so one failing paper does not stop the rest.
        openPapers.forEach { (_, paper) ->
            runCatching { PaperBibliography.refresh(paper) }
        }
    }
}

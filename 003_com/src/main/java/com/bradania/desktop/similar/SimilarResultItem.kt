/*
 * Renders one entry of a lazy list of similar-passage results as a row, passing it remembered open
 * and open-beside callbacks.
 */
package com.bradania.desktop.similar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.bradania.desktop.workspace.PaneHost

internal class SimilarResultItem(
    private val items: List<Any>,
    private val host: PaneHost?,
    private val panel: SimilarPanel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a result; any other type makes this cast throw.
        val result = items[index] as SimilarPassages.Result
        val onOpen = remember(host, result, panel) { OpenPassageAction(host, result, panel) }
        // With no host, the row is given null instead of the beside action.
        val onOpenAltLeaf: (() -> Unit)? = if (host == null) null
        else remember(host, result, panel) { OpenPassageAltAction(host, result, panel) }
        ResultRow(result, onOpen, onOpenAltLeaf)
    }
}

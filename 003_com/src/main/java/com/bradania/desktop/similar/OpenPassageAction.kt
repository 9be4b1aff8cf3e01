/*
 * Opens the result's paper at the panel's target for it, with beside unset; does nothing when
 * there is no pane host.
 */
package com.bradania.desktop.similar

import com.bradania.desktop.workspace.PaneHost

internal class OpenPassageAction(
    private val host: PaneHost?,
    private val result: SimilarPassages.Result,
    private val panel: SimilarPanel,
) : () -> Unit {
    override fun invoke() {
        host?.openPassage(result.paper, panel.targetOf(result), beside = false)
    }
}

/*
 * Opens the result's paper at the panel's target with beside set; unlike the plain open action, it
 * requires a non-null host.
 */
package com.bradania.desktop.similar

import com.bradania.desktop.workspace.PaneHost

internal class OpenPassageAltAction(
    private val host: PaneHost,
    private val result: SimilarPassages.Result,
    private val panel: SimilarPanel,
) : () -> Unit {
    override fun invoke() = host.openPassage(result.paper, panel.targetOf(result), beside = true)
}

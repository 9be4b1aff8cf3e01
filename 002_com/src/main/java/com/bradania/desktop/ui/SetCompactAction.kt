/*
 * A suspend action that sets the panel's isCompact to the value fixed at construction, so running
 * it repeatedly gives the same result.
 */
package com.bradania.desktop.ui

import kotlinx.coroutines.CoroutineScope

private class SetCompactAction(
    private val panel: LibraryPanelState,
    private val compact: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        panel.isCompact = compact
    }
}

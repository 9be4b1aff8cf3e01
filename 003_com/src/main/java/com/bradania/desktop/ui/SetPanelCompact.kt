/*
 * Writes isCompact on the panel; behindPaper only affects visibility while compact.
 */
package com.bradania.desktop.ui

internal suspend fun setPanelCompact(panel: LibraryPanelState, compact: Boolean) {
    panel.isCompact = compact
}

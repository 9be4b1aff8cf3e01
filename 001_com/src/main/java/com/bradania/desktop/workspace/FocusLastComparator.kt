package com.bradania.desktop.workspace

/** The focused pane first, the other panes after it. */
private class FocusLastComparator(private val saved: SavedWorkspace) : Comparator<SavedPane> {
    /**
     * false sorts before true, so the pane on the focused side comes first.
     */
    override fun compare(a: SavedPane, b: SavedPane): Int = compareValues(
        a.side != saved.focused,
        b.side != saved.focused,
    )
}

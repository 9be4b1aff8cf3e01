package com.bradania.desktop.workspace

/** Orders saved panes by the ordinal of their side. */
class SavedPaneSideComparator : Comparator<SavedPane> {
    /**
     * Equal sides compare as zero, so sorting keeps their existing order.
     */
    override fun compare(a: SavedPane, b: SavedPane) =
        compareValues(a.side.ordinal, b.side.ordinal)
}

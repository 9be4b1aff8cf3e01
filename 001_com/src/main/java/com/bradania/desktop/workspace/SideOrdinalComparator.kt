/*
 * Orders saved panes by their side's enum ordinal, lowest first.
 */
package com.bradania.desktop.workspace

private class SideOrdinalComparator : Comparator<SavedPane> {
    override fun compare(a: SavedPane, b: SavedPane): Int = compareValues(a.side.ordinal, b.side.ordinal)
}

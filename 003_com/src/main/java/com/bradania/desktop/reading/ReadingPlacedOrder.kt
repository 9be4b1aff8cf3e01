package com.bradania.desktop.reading

/** Sorts placed rows by their index. */
class ReadingPlacedOrder :
    Comparator<ReadingColumnGeometry.Placed> {
    override fun compare(a: ReadingColumnGeometry.Placed, b: ReadingColumnGeometry.Placed) =
        compareValues(a.index, b.index)
}

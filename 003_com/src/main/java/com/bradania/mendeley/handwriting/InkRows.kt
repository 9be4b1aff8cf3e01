package com.bradania.mendeley.handwriting

import kotlin.math.max
import kotlin.math.min

object InkRows {

    data class Row(val bounds: InkBox, val strokeIndices: List<Int>)

    /** Strokes larger than this many median extents count as marks and are left out of rows. */
    const val MARK_EXTENT = 2.6f

    fun rows(strokes: List<InkStroke>, exclude: Set<Int> = emptySet()): List<Row> {
        if (strokes.isEmpty()) return emptyList()
        val bounds = strokes.map { it.bounds }

        val extents = bounds.map { max(it.width, it.height) }.sorted()
        // Upper median (index size/2, e.g. 3 of 6 sorted extents); the floor of 1 keeps tiny or
        // zero-size strokes from marking everything else.
        val medianExtent = max(extents[extents.size / 2], 1f)
        val mark = bounds.map { max(it.width, it.height) > medianExtent * MARK_EXTENT }

        val order = strokes.indices
            .filter { it !in exclude && !mark[it] }
            .sortedBy { bounds[it].minY }
        val members = mutableListOf<MutableList<Int>>()
        val bands = mutableListOf<InkBox>()
        for (i in order) {
            val b = bounds[i]
            // A stroke joins the first band it overlaps by half the smaller height, or whose span holds its middle.
            val k = bands.indices.firstOrNull { r ->
                val band = bands[r]
                val overlap = min(band.maxY, b.maxY) - max(band.minY, b.minY)
                // Compared against the band's grown height, so a band only widens as strokes join;
                // order by minY makes grouping depend on top edges.
                overlap >= min(band.height, b.height) * 0.5f ||
                    (band.minY <= b.midY && b.midY <= band.maxY)
            }
            if (k == null) {
                members += mutableListOf(i)
                bands += b
            } else {
                members[k] += i
                // The band grows to the union, so later strokes may join through strokes already
                // added rather than the first one.
                bands[k] = bands[k].union(b)
            }
        }
        // Strokes inside a row run left to right; rows run top to bottom, ties by left edge.
        return members.indices
            .map { r -> Row(bands[r], members[r].sortedBy { bounds[it].minX }) }
            .sortedWith(compareBy({ it.bounds.minY }, { it.bounds.minX }))
    }
}

package com.bradania.zotero.reading

/**
 * How far a band reaches on a page: [head] from the top edge and [foot]
 * from the bottom edge, in points.
 */
data class BandReach(val head: Float, val foot: Float)

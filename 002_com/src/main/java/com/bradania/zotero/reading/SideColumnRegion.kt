package com.bradania.zotero.reading

import com.bradania.zotero.reading.DocumentStructureEstimator.Line

/**
 * Per-page detected side-column region: its [members], its [first] member, and its [ordered] members.
 */
internal class SideColumnRegion(
    val members: Set<Line>,
    val first: Line,
    val ordered: List<Line>,
)

package com.bradania.mendeley.reading

/** A side column region: its member lines, its first line and the members in order. */
internal class SideColumnRegion(
    val members: Set<DocumentStructureEstimator.Line>,
    val first: DocumentStructureEstimator.Line,
    val ordered: List<DocumentStructureEstimator.Line>,
) {
}

/*
 * Presents reanchor moves as a Kotlin Grouping keyed by their confidence, so moves can be counted
 * or folded per confidence level.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnchorConfidence
import com.bradania.mendeley.annotations.ReanchorPlan

/** Groups reanchor moves by their [AnchorConfidence]. */
private class MoveConfidenceGrouping(
    private val groupingBy: Iterable<ReanchorPlan.Move>,
) : Grouping<ReanchorPlan.Move, AnchorConfidence> {
    /**
     * Each grouping operation walks the source again from its start.
     */
    override fun sourceIterator() = groupingBy.iterator()
    override fun keyOf(element: ReanchorPlan.Move) = element.confidence
}

/*
 * Works out which annotation kinds and colour families occur among a paper's stored rows, and
 * decides whether filter controls are worth drawing. The companion builders reduce the rows to
 * kind and colour sets and reorder them by the fixed kind and family orders. offersChoice,
 * showsKinds and showsColors then weigh those list sizes against what an AnnotationFilter already
 * selects.
 */
package com.bradania.desktop.ui

import com.bradania.zotero.annotations.AnnotationFilter
import com.bradania.zotero.annotations.HighlightFamily
import com.bradania.zotero.annotations.StoredHighlight

/**
 * The filter families that actually occur among a paper's stored annotations.
 *
 * Also encodes the display rule: a single occurring kind or colour filters nothing,
 * so it is only worth a control when a filter is already set.
 */
data class AnnotationFilterChoices(
    /** Stored kind codes present, in [AnnotationFilter.KIND_ORDER]. */
    val kinds: List<String>,
    /** Colour families present, in [HighlightFamily] order. */
    val colors: List<HighlightFamily>,
) {
    /** Whether there is anything to filter — more than one of either axis occurs, or [filter] is set. */
    fun offersChoice(filter: AnnotationFilter): Boolean = kinds.size > 1 || colors.size > 1 || !filter.isEmpty

    /**
     * Whether a colour row is worth showing. One occurring colour filters nothing — unless
     * the filter already selects colours, in which case the row is the only way to see and
     * clear them.
     */
    fun showsColors(filter: AnnotationFilter): Boolean = colors.size > 1 || filter.colors.isNotEmpty()

    /** As [showsColors], for the kind row. */
    fun showsKinds(filter: AnnotationFilter): Boolean = kinds.size > 1 || filter.kinds.isNotEmpty()

    /**
     * The row form only projects each StoredHighlight to a kind and ARGB pair and defers to the
     * collection form, so both give the same result for the same pairs.
     */
    companion object {
        // Only the kind and colour of each row are used.
        fun of(rows: List<StoredHighlight>): AnnotationFilterChoices = of(
            rows.map { it.kind to it.colorArgb },
        )

        fun of(kindsAndColors: Collection<Pair<String, Int>>): AnnotationFilterChoices {
            // Sets drop duplicates; output order comes from KIND_ORDER and HighlightFamily, never
            // from the rows.
            val kinds = kindsAndColors.mapTo(HashSet()) { (kind, _) -> kind }
            // Each ARGB is reduced to the family that AnnotationFilter.family returns, so two
            // different ARGB values in one family count as a single colour.
            val colors = kindsAndColors.mapTo(HashSet()) { (_, argb) -> AnnotationFilter.family(argb) }
            // Kinds missing from KIND_ORDER are dropped. Two kinds in one colour family give
            // kinds.size 2 and colors.size 1, so only the kind row shows unless a colour is
            // already selected. Empty input gives both lists empty.
            return AnnotationFilterChoices(
                kinds = AnnotationFilter.KIND_ORDER.filter { it in kinds },
                colors = HighlightFamily.entries.filter { it in colors },
            )
        }
    }
}

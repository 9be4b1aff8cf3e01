package com.bradania.mendeley.export

import kotlin.collections.Grouping

/** A [Grouping] over [SectionExtractor.Canon] values, keyed on each canon itself. */
class CanonGrouping(
    private val source: Iterable<SectionExtractor.Canon>,
) : Grouping<SectionExtractor.Canon, SectionExtractor.Canon> {
    override fun sourceIterator(): Iterator<SectionExtractor.Canon> = source.iterator()
    /**
     * Each canon is its own key, so eachCount counts how often each equal canon occurs.
     */
    override fun keyOf(element: SectionExtractor.Canon): SectionExtractor.Canon = element
}

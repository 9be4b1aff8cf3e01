package com.bradania.desktop.export

/** A [Grouping] over canonical buckets keyed by the bucket itself. */
internal class CanonGrouping(
    private val source: Iterable<SectionExtractor.Canon>,
) : Grouping<SectionExtractor.Canon, SectionExtractor.Canon> {

    override fun sourceIterator(): Iterator<SectionExtractor.Canon> = source.iterator()

    /**
     * Each canonical is its own key, so grouping counts how often each bucket occurs.
     */
    override fun keyOf(element: SectionExtractor.Canon): SectionExtractor.Canon = element
}

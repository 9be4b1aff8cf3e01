/*
 * Builds a document's reading model from its pages of lines in one pass. The line rules learn the
 * margin bands, and the style table is told which lines fall inside one. Page profiles come from
 * the column readings, and page templates come from those profiles. Font families and stamp lines
 * feed publisher identification.
 */
package com.bradania.zotero.reading

/**
 * The per-document reading model, gathered in one value.
 */
data class DocumentProfile(
    val styles: StyleTable,
    val bands: MarginBands,
    val pages: List<PageProfile>,
    val templates: Map<PageKind, PageTemplate>,
    val publisher: PublisherTemplate,
    val families: List<String>,
    val rules: TemplateRules,
) {
    companion object {
        fun make(
            pages: List<List<DocumentStructureEstimator.Line>>,
            bodySize: Float,
            facts: ProfileFacts,
            columns: List<ColumnReading>,
            rules: LineRules,
        ): DocumentProfile {
            val bands = rules.learnBands(pages)
            val styles = StyleTable.make(pages, bodySize) { line -> rules.isInMarginBand(line) }
            val profiles = pageProfiles(pages, styles, bodySize, columns)
            // Sorting into a set drops duplicate families, and mapNotNull skips fonts with no
            // family.
            val families = pages.asSequence()
                .flatten()
                .mapNotNull { line -> LayoutFingerprint.family(line.fontName) }
                .toSortedSet()
                .toList()

            val stamps = stampLines(pages, facts)
            val publisher = PublisherTemplate.identify(
                facts,
                families,
                markerLines(pages),
                stamps,
            )
            // When a download stamp shows, the publisher's rules are copied with
            // suspectRepeatedMargins set, leaving the originals unchanged.
            val effectiveRules = if (showsADownloadStamp(stamps)) {
                publisher.rules.copy(suspectRepeatedMargins = true)
            } else {
                publisher.rules
            }
            return DocumentProfile(
                styles = styles,
                bands = bands,
                pages = profiles,
                templates = pageTemplates(profiles),
                publisher = publisher,
                families = families,
                rules = effectiveRules,
            )
        }
    }
}

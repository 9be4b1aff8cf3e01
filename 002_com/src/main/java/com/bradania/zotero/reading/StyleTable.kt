/*
 * Groups a paper's lines by style key, tallies each style over all pages, and gives each style a
 * role such as body, running matter, caption, title, heading, reference or footnote. make fills
 * the tallies in one pass over the lines, picks the body style, then decides the remaining roles
 * in a fixed priority order and ranks heading styles by size into levels. The table then answers
 * role lookups for single lines by recomputing each line's key, and a key that was never tallied
 * falls back to OTHER.
 */
package com.bradania.zotero.reading

import com.bradania.mendeley.reading.CaptionLabel

/**
 * The paper's typographic styles, each tallied over the whole document and given the role it
 * plays there. [body] is the style that sets most of the text.
 */
class StyleTable(val styles: List<Style>) {
    /**
     * make builds one Style per tally key, so keys are unique there. For a hand-built list with
     * duplicate keys, associateBy keeps the last.
     */
    private val byKey: Map<StyleKey, Style> = styles.associateBy { it.key }

    /** The body text's style; null for a paper with no text. */
    val body: StyleKey? = styles.firstOrNull { it.role == StyleRole.BODY }?.key

    /** The role of [line]'s style; a style the table never saw is OTHER. */
    fun role(line: DocumentStructureEstimator.Line): StyleRole = byKey[StyleKey.of(line)]?.role ?: StyleRole.OTHER

    companion object {
        /**
         * Tallies every line that names a font by its [StyleKey], then reads each style's role
         * from where and how its lines are set. [inMarginBand] says whether a line stands in the
         * page's margin bands.
         */
        fun make(
            pages: List<List<DocumentStructureEstimator.Line>>,
            bodySize: Float,
            inMarginBand: (DocumentStructureEstimator.Line) -> Boolean,
        ): StyleTable {
            // Counters kept per style: lines, characters, distinct page indexes, margin-band
            // lines, caption lines, reference-entry lines and lines on page 0.
            class Tally {
                var lines = 0
                var characters = 0
                val pages = HashSet<Int>()
                var margin = 0
                var captions = 0
                var entries = 0
                var firstPage = 0
            }
            // LinkedHashMap keeps styles in first-seen order. That order becomes the table's style
            // order and breaks ties in maxByOrNull, which returns the first maximum.
            val tallies = LinkedHashMap<StyleKey, Tally>()
            for (page in pages) for (line in page) {
                // Lines with no font name are left out of every tally, so they never become a
                // style.
                if (line.fontName.isEmpty()) continue
                val tally = tallies.getOrPut(StyleKey.of(line)) { Tally() }
                tally.lines++
                tally.characters += line.text.length
                tally.pages += line.pageIndex
                if (inMarginBand(line)) tally.margin++
                if (CaptionLabel.isCaption(line.text)) tally.captions++
                if (DocumentStructureEstimator.showsEntryMarker(line.text) ||
                    DocumentStructureEstimator.entryLabel(line.text) != null
                ) tally.entries++
                if (line.pageIndex == 0) tally.firstPage++
            }
            // The body is the style of the most text outside the margin bands.
            val bodyKey = tallies.entries
                .filter { it.value.margin * 2 < it.value.lines }
                .maxByOrNull { it.value.characters }?.key
            // The conditions are checked from top to bottom, so a style with half or more of its
            // lines in the margins is running matter even when it is also large or bold.
            val roles = tallies.mapValues { (key, tally) ->
                when {
                    key == bodyKey -> StyleRole.BODY
                    tally.margin * 2 >= tally.lines -> StyleRole.RUNNING_MATTER
                    tally.captions * 2 >= tally.lines -> StyleRole.CAPTION
                    // Example: with bodySize 10 and ratio r, a style of size at least 10·r is the
                    // title only if every one of its lines is on page 0 and it appears on a single
                    // page. The same size anywhere else falls through to heading.
                    key.size >= bodySize * DocumentStructureEstimator.Tuning.HEADING_SIZE_RATIO &&
                        tally.firstPage == tally.lines && tally.pages.size == 1 -> StyleRole.TITLE
                    // A heading is either large enough on size alone, or bold at body size or more
                    // with lines averaging fewer than HEADING_MAX_LENGTH characters; && binds
                    // tighter than ||.
                    key.size >= bodySize * DocumentStructureEstimator.Tuning.HEADING_SIZE_RATIO ||
                        key.weight == FaceWeight.BOLD && key.size >= bodySize &&
                        tally.characters < tally.lines * DocumentStructureEstimator.Tuning.HEADING_MAX_LENGTH -> StyleRole.HEADING
                    tally.entries * 2 >= tally.lines -> StyleRole.REFERENCE
                    key.size < bodySize -> StyleRole.FOOTNOTE
                    else -> StyleRole.OTHER
                }
            }
            // Heading styles are ranked by size, the largest first, from level 1.
            val headingLevels = roles.filterValues { it == StyleRole.HEADING }.keys
                .map { it.size }.distinct().sortedDescending()
            // headingLevels holds distinct sizes, so heading styles of equal size share a level;
            // for example, sizes 14, 12 and 12 give levels 1, 2 and 2.
            return StyleTable(
                tallies.map { (key, tally) ->
                    val role = roles.getValue(key)
                    Style(
                        key, tally.lines, tally.characters, tally.pages.size, role,
                        if (role == StyleRole.HEADING) headingLevels.indexOf(key.size) + 1 else null,
                    )
                },
            )
        }
    }
}

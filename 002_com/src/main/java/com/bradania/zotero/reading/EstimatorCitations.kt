package com.bradania.zotero.reading

import com.bradania.zotero.reading.DocumentStructureEstimator.BlockKind
import com.bradania.zotero.reading.DocumentStructureEstimator.LineRole
import com.bradania.zotero.reading.DocumentStructureEstimator.Mention
import com.bradania.zotero.reading.citation.CitationMention
import com.bradania.zotero.reading.citation.InTextCitation
import com.bradania.zotero.reading.citation.ReferenceCitationResolver
import com.bradania.mendeley.reading.CaptionLabel

/**
 * Cross-references - the links the reader makes clickable: a body-text
 * "Figure 2" to its caption, a "[13]" to the bibliography entry, and a
 * marker to its footnote.
 *
 * A table from label to target is built first, then every mention is
 * turned into a candidate.
 */

/** Builds a label-to-target table, then turns every mention into a candidate. */
fun DocumentStructureEstimator.buildCitationMentions(
    lines: List<DocumentStructureEstimator.Line>, roles: List<DocumentStructureEstimator.LineRole>,
    blocks: List<DocumentStructureEstimator.Block>
): List<DocumentStructureEstimator.Mention> {
    val captionBlockId = HashMap<String, String>()
    for (block in blocks) {
        if (block.kind != BlockKind.CAPTION) continue
        // Blocks without text or without a recognisable caption key are skipped; the first caption
        // for a key wins.
        captionBlockId.putIfAbsent(CaptionLabel.captionKey(block.text ?: continue) ?: continue, block.id)
    }

    // Keys of the bibliography's own lines, packed as (page, char start).
    val referenceLineKeys = HashSet<Long>()
    val bibliography = ReferenceCitationResolver.bibliography(blocks)
    if (!bibliography.isEmpty) {
        for (block in blocks) {
            if (block.kind != BlockKind.REFERENCE) continue
            for (line in block.lineMap) {
                // Lines whose char key cannot be formed are not recorded, so they are not excluded
                // from citation matching.
                DocumentStructureEstimator.charKey(line.pageIndex, line.pdfStartIndex)?.let { referenceLineKeys.add(it) }
            }
        }
    }

    // putIfAbsent keeps the first caption registered for a label; the integer
    // fallback below is used only when no exact label matches.
    if (captionBlockId.isEmpty()
        && bibliography.isEmpty) return emptyList()

    val mentions = mutableListOf<Mention>()

    lines.forEachIndexed { index, line ->
        val role = roles[index]
        // Captions, headers, footers and equations never produce outgoing links.
        if (role == LineRole.CAPTION || role == LineRole.HEADER_FOOTER || role == LineRole.EQUATION) {
            return@forEachIndexed
        }
        // A negative start index means the line has no PDF position, so no range can be computed.
        if (line.startCharIndex < 0) return@forEachIndexed

        for (match in CaptionLabel.mentionMatches(line.text)) {
            val labelFragment = match.groups[1]?.value ?: continue
            val number = match.groups[2] ?: continue
            val key = CaptionLabel.key(labelFragment, number.value)

            var target = captionBlockId[key]
            // No exact caption: fall back to the leading integer
            // ("Figure 2.1" -> "Figure 2") and link only the text up to the dot.
            val keyEnd = match.range.last + 1
            // When only the integer fallback matches, the mention ends at the first dot of the
            // number, so "Figure 2.1" links just "Figure 2"; an exact match keeps the whole match.
            val targetKeyEnd = if (target == null) {
                val integerKey = CaptionLabel.leadingIntegerKey(key)
                val integerTarget = integerKey?.let { captionBlockId[it] }
                // The fallback needs a dot after at least one digit; a number without a dot gets
                // no integer target and the mention is dropped.
                if (integerTarget != null && number.value.indexOf('.') > 0) {
                    target = integerTarget
                    number.range.first + number.value.indexOf('.')
                } else keyEnd
            } else keyEnd
            if (target == null) continue

            val start = line.pdfIndex(match.range.first)
            mentions += Mention(
                pageIndex = line.pageIndex,
                start = start,
                length = LinePdfMap.endIndex(
                    line.startCharIndex, targetKeyEnd, line.pdfInserted, line.pdfOmitted
                ) - start,
                label = match.value.substring(0, targetKeyEnd - match.range.first),
                targetBlockId = target,
            )
        }

        // Skip the bibliography's own lines: an entry opens with its number
        // and would otherwise link to itself.
        if (!bibliography.isEmpty &&
            !referenceLineKeys.contains(DocumentStructureEstimator.charKey(line.pageIndex, line.startCharIndex))) {
            for (citation in InTextCitation.mentions(line.text)) {
                // The first number in the citation that resolves to a bibliography entry decides
                // the target; "[3, 7]" links to entry 3 if present, otherwise 7.
                val entry = citation.numbers.firstNotNullOfOrNull { bibliography.byNumber[it] } ?: continue
                val start = line.pdfIndex(citation.start)
                mentions += Mention(
                    pageIndex = line.pageIndex,
                    start = start,
                    length = LinePdfMap.endIndex(
                        line.startCharIndex, citation.start + citation.length,
                        line.pdfInserted, line.pdfOmitted
                    ) - start,
                    label = citation.text,
                    targetBlockId = entry.blockId,
                    kind = CitationMention.Kind.REFERENCE,
                )
            }
        }
    }
    return mentions
}

/** Links a footnote marker to the note it starts. */
fun DocumentStructureEstimator.Companion.footnoteMentions(
    blocks: List<DocumentStructureEstimator.Block>, noteIds: Set<String>
): List<DocumentStructureEstimator.Mention> {
    if (noteIds.isEmpty()) return emptyList()

    // A marker opening a note block is the label that note carries; the first
    // note in reading order keeps a (page, label) pair.
    val noteOfMarker = HashMap<Pair<Int, String>, String>()
    // Sorting by reading order makes putIfAbsent keep the earliest note for a repeated (page,
    // label) pair.
    for (block in blocks.sortedBy { it.readingOrder }) {
        if (block.id !in noteIds) continue
        val text = block.text ?: continue
        // The note's page is taken from its first quad; a note without quads is not linkable.
        val page = block.quads.firstOrNull()?.page ?: continue
        val label = FootnoteMarker.opening(text) ?: continue
        noteOfMarker.putIfAbsent(page to label, block.id)
    }
    // A non-note block opening with the same raised mark makes that marker
    // ambiguous on its page, so the label is dropped.
    for (block in blocks) {
        if (block.id in noteIds) continue
        val text = block.text ?: continue
        val runs = block.scripts ?: continue
        val page = block.quads.firstOrNull()?.page ?: continue
        if (!FootnoteMarker.opensWithARaisedMark(text, runs)) continue
        for (run in runs) {
            if (run.kind != InlineScriptRules.Kind.SUPERSCRIPT) continue
            // Every label parsed from the raised run is removed, so a run like "1,2" clears both
            // labels on that page.
            for (label in FootnoteMarker.labels((FootnoteMarker.markerText(run, text) ?: continue).trim())) {
                noteOfMarker.remove(page to label)
            }
        }
    }

    // With every label ambiguous or none found, no block can link to a note.
    if (noteOfMarker.isEmpty()) return emptyList()

    val mentions = mutableListOf<DocumentStructureEstimator.Mention>()
    for (block in blocks) {
        if (block.kind != BlockKind.PARAGRAPH
            && block.kind != BlockKind.HEADING && block.kind != BlockKind.CAPTION) continue
        if (block.id in noteIds) continue
        val text = block.text ?: continue
        val runs = block.scripts ?: continue
        if (runs.isEmpty()) continue

        // A marker opening the block is the note's own label, not a reference
        // to the note.
        if (FootnoteMarker.opensWithARaisedMark(text, runs)) continue

        val noteMentions = mutableListOf<Pair<List<String>, InlineScriptRules.BlockRun>>()
        for (run in runs) {
            if (!FootnoteMarker.isMarker(run, text)) continue
            val labels = FootnoteMarker.labels((FootnoteMarker.markerText(run, text) ?: continue).trim())
            if (labels.isNotEmpty()) noteMentions += labels to run
        }
        if (noteMentions.isEmpty()) continue

        for ((labels, run) in noteMentions) {
            // The run is assigned to the line whose text range contains its start offset; a run
            // starting past every line is skipped.
            val line = block.lineMap.firstOrNull {
                run.blockTextOffset >= it.blockTextOffset &&
                    run.blockTextOffset < it.blockTextOffset + it.utf16Length
            } ?: continue
            if (line.pdfStartIndex < 0) continue
            // Quad pages are one-based, line page indices zero-based.
            val targetBlockId = labels.firstNotNullOfOrNull { noteOfMarker[(line.pageIndex + 1) to it] }
                ?: continue
            // Only the marker run itself, clipped to its line.
            val runStart = run.blockTextOffset - line.blockTextOffset
            // A run crossing a line break is cut at the line end, so only its first part is
            // highlighted.
            val runEnd = minOf(runStart + run.utf16Length, line.utf16Length)
            val pdfStart = LinePdfMap.startIndex(line.pdfStartIndex, runStart, line.insertedSpaces ?: emptyList(), line.omittedCharacters ?: emptyList())
            val pdfEnd = LinePdfMap.endIndex(line.pdfStartIndex, runEnd, line.insertedSpaces ?: emptyList(), line.omittedCharacters ?: emptyList())
            // An empty or inverted range after mapping (for example, all characters omitted)
            // yields no mention.
            if (pdfEnd <= pdfStart) continue
            mentions += DocumentStructureEstimator.Mention(
                pageIndex = line.pageIndex,
                start = pdfStart,
                length = pdfEnd - pdfStart,
                label = FootnoteMarker.markerText(run, text)!!.trim(),
                targetBlockId = targetBlockId,
                kind = CitationMention.Kind.FOOTNOTE,
            )
        }
    }
    return mentions
}

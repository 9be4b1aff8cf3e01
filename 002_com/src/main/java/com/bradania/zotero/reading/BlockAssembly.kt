package com.bradania.zotero.reading

import com.bradania.zotero.core.CoreArtifact
import com.bradania.zotero.reading.DocumentStructureEstimator.Block
import com.bradania.zotero.reading.DocumentStructureEstimator.BlockKind
import com.bradania.zotero.reading.DocumentStructureEstimator.Line
import com.bradania.zotero.reading.DocumentStructureEstimator.LineRole
import com.bradania.zotero.reading.DocumentStructureEstimator.OutlineNode
import com.bradania.mendeley.reading.CaptionLabel

/**
 * The state the line sweep accumulates: the blocks it has emitted, the buffers holding the
 * block it is mid-way through, and the heading bookkeeping behind the outline. Flushing a
 * buffer turns it into a [Block]; [take] routes one line to whichever buffer it belongs in,
 * first flushing the kinds it interrupts.
 */
internal class BlockAssembly(
    val lines: List<Line>,
    val references: ReferenceList,
    val spacing: RowSpacing,
) {
    val blocks = ArrayList<Block>()

    /** The body type size of the paper. */
    val bodySize = DocumentStructureEstimator.paperBodyFontSize(lines)

    /**
     * Every published heading in reading order, with what [finish] resolves its level from:
     * its size, its numbered level and its outline node.
     */
    val flatHeadings = ArrayList<HeadingEntry>()

    /**
     * Headings with an anchored depth, by section id, with their level and size. [finish]
     * writes the level onto the heading block when the resolved levels include the section.
     */
    val anchoredHeadings = LinkedHashMap<String, AnchoredHeading>()

    var blockCounter = 0
    fun nextBlockId(): String = "block-${++blockCounter}"

    /** The reading order stamped on the next appended block. */
    var readingOrder = 0

    fun append(block: Block) {
        blocks += block
        readingOrder += 1
    }

    var currentSectionId: String? = null

    /** Per line index, whether the reference list there marks its entries. */
    val listMarksEntries = DocumentStructureEstimator.listsMarkTheirEntries(lines, references)

    var paragraphBuffer = ArrayList<Line>()
    var paragraphSectionId: String? = null

    var headingBuffer = ArrayList<Line>()

    var captionBuffer = ArrayList<Line>()

    /**
     * The block id and lines of the last caption flushed, so that a continuation in the next
     * column can reopen it.
     */
    var lastCaption: Pair<String, List<Line>>? = null

    /**
     * Where a reopened caption goes back into [blocks], and the reading order its block had.
     */
    var captionSlot: Pair<Int, Int>? = null

    var referenceBuffer = ArrayList<Line>()

    var lastReferenceLine: Line? = null

    var referenceContinuesEntry = false

    var equationBuffer = ArrayList<Line>()

    /**
     * Line indices of the reference list's boundary headings; such a line never merges into
     * the heading before it.
     */
    val listHeadings = references.boundaryHeadings.toHashSet()

    /**
     * The boundary headings that [references] also promoted: such a heading gets numbered
     * level 0 and is not recorded as anchored.
     */
    val bodySetListHeadings: Set<Int> = listHeadings intersect references.promoted.toSet()

    var headingIsBodySetListHeading = false

    /** The numbering depth the line above gave the current heading, if any. See [numberPieceDepth]. */
    var headingNumberPieceDepth: Int? = null

    /** Whether paragraph text has started: pre-body text does not seed the outline. */
    var hasSeenParagraph = false

    /** Heading candidates seen before paragraph text; kept only if there is at most one of them. */
    var leadingHeadings = ArrayList<HeadingEntry>()

    fun DocumentStructureEstimator.textBlock(
        kind: BlockKind,
        id: String,
        joined: JoinedLines,
        buffer: List<Line>,
        sectionId: String?,
        withInlineMath: Boolean,
        order: Int? = null,
    ): Block = Block(
        id = id,
        kind = kind,
        text = joined.text,
        quads = buffer.map { quad(it) },
        sectionId = sectionId,
        readingOrder = order ?: readingOrder,
        lineMap = lineMap(buffer, joined),
        inlineMath = if (withInlineMath) InlineMathRules.spans(buffer, joined) else null,
        scripts = scripts(buffer, joined),
    )

    fun DocumentStructureEstimator.flushParagraph() {
        if (paragraphBuffer.isEmpty()) return
        val joined = joiner.join(paragraphBuffer)
        // The first long paragraph decides whether the headings before it count.
        if (!hasSeenParagraph && joined.text.length >= 120) {
            hasSeenParagraph = true
            // Two or more heading candidates before the body are dropped from the outline; a
            // single one is kept.
            if (leadingHeadings.size <= 1) flatHeadings += leadingHeadings
            leadingHeadings = ArrayList()
        }
        append(textBlock(
            kind = BlockKind.PARAGRAPH,
            id = nextBlockId(),
            joined = joined,
            buffer = paragraphBuffer,
            sectionId = paragraphSectionId,
            withInlineMath = true,
        ))
        paragraphBuffer = ArrayList()
    }

    fun DocumentStructureEstimator.flushHeading() {
        if (headingBuffer.isEmpty()) return
        val joined = joiner.join(headingBuffer)
        val text = joined.text
        // The largest line decides the size, so a heading whose lines differ in size falls in the
        // band of its biggest line.
        val fontSize = headingBuffer.maxOf { it.fontSize }
        val id = nextBlockId()
        // The section id is derived from the block id, so it is unique per heading and matches the
        // keys of anchoredHeadings and the outline node ids.
        val sectionId = "heuristic-$id"
        append(textBlock(
            kind = BlockKind.HEADING,
            id = id,
            joined = joined,
            buffer = headingBuffer,
            sectionId = sectionId,
            withInlineMath = false,
        ))
        val opener = headingBuffer.first()
        // An anchored depth gives the heading's level; otherwise its own numbering does.
        val depth = opener.anchorDepth?.let { levelOfDepth(it) }
        // A boundary heading that was also promoted is forced to level 0 and is not recorded as
        // anchored.
        val numberedLevel = if (headingIsBodySetListHeading) {
            0
        } else if (opener.anchorPromoted) {
            depth
        } else {
            DocumentStructureEstimator.numberedHeadingDepth(opener.text)?.let { levelOfDepth(it) }
        }
        // Anchored headings are recorded even when the heading is later dropped as a leading
        // candidate; finish only writes levels for sections that anchoredLevels returns.
        if (depth != null && !headingIsBodySetListHeading) anchoredHeadings[sectionId] = AnchoredHeading(id, depth, opener.anchorPromoted, fontSize)
        val node = OutlineNode(
            id = sectionId,
            title = text,
            level = 0,
            destinationPage = opener.pageIndex + 1,
            destinationX = opener.left,
            destinationY = opener.top,
            children = mutableListOf(),
            blockIds = listOf(id),
        )
        // No level is assigned here (it depends on every heading's size); record it for the
        // post-pass in finish().
        val token = HeadingEntry(fontSize, numberedLevel, node, headingNumberPieceDepth)
        // Until the body starts, headings wait in leadingHeadings so flushParagraph or finish can
        // decide whether to keep them.
        if (hasSeenParagraph) flatHeadings += token else leadingHeadings.add(token)
        currentSectionId = sectionId
        headingBuffer = ArrayList()
    }

    fun DocumentStructureEstimator.flushCaption() {
        if (captionBuffer.isEmpty()) return
        val slot = captionSlot
        val block = textBlock(
            kind = BlockKind.CAPTION,
            id = nextBlockId(),
            joined = joiner.join(captionBuffer),
            buffer = captionBuffer,
            sectionId = currentSectionId,
            withInlineMath = false,
            order = slot?.second,
        )
        if (slot != null) {
            // A reopened caption goes back where it was taken out rather than at the end; the
            // index is clamped in case fewer blocks remain, and it keeps its old reading order
            // while readingOrder is not advanced.
            blocks.add(minOf(slot.first, blocks.size), block)
            captionSlot = null
        } else {
            append(block)
        }
        lastCaption = block.id to ArrayList(captionBuffer)
        captionBuffer = ArrayList()
    }

    /**
     * Whether [line] continues the caption [flushCaption] last emitted in the next column. If
     * so, that caption block is taken back out of [blocks] and its lines reopened, remembering
     * its place in [captionSlot].
     */
    fun DocumentStructureEstimator.reopensCaption(line: Line): Boolean {
        // A caption still open is extended by continuesCaption instead; only a flushed caption can
        // be reopened.
        if (captionBuffer.isNotEmpty()) return false
        val (blockId, lines) = lastCaption ?: return false
        // A line with its own caption label starts a new caption and never reopens an old one.
        if (CaptionLabel.captionKey(line.text) != null) return false
        if (!continuesCaptionInNextColumn(line, lines, bodySize)) return false
        val index = blocks.indexOfFirst { it.id == blockId }
        if (index < 0) return false
        // Remember both the position and the reading order before removal, so that flushCaption
        // can restore the block in place and its order stays unique.
        captionSlot = index to blocks[index].readingOrder
        blocks.removeAt(index)
        captionBuffer = ArrayList(lines)
        lastCaption = null
        return true
    }

    fun DocumentStructureEstimator.flushReference() {
        if (referenceBuffer.isEmpty()) return
        val block = textBlock(
            kind = BlockKind.REFERENCE,
            id = nextBlockId(),
            joined = joiner.join(referenceBuffer),
            buffer = referenceBuffer,
            sectionId = currentSectionId,
            withInlineMath = true,
        )
        if (referenceContinuesEntry) block.continuesEntry = true
        append(block)
        referenceBuffer = ArrayList()
        referenceContinuesEntry = false
    }

    fun DocumentStructureEstimator.flushEquation() {
        if (equationBuffer.isEmpty()) return
        val ordered = equationOrder(equationBuffer)
        val text = equationText(ordered)
        append(Block(
            id = nextBlockId(),
            kind = BlockKind.EQUATION,
            text = text,
            quads = ordered.map { clippedEquationQuad(it) },
            sectionId = currentSectionId,
            readingOrder = readingOrder,
            lineMap = equationLineMap(ordered, text),
        ))
        equationBuffer = ArrayList()
    }

    /**
     * Route one line to the buffer it belongs in. A CAPTION line that continues the open
     * paragraph, or a list of floats started in the caption buffer, is taken as PARAGRAPH.
     */
    fun DocumentStructureEstimator.take(index: Int, line: Line, lineRole: LineRole) {
        val effectiveRole = when {
            // A caption-role line that continues the open paragraph is taken as paragraph text
            // rather than opening a caption mid-sentence.
            lineRole == LineRole.CAPTION && paragraphBuffer.isNotEmpty() && continuesParagraph(line, paragraphBuffer) ->
                LineRole.PARAGRAPH
            // The caption buffer turns out to hold a list of floats: it becomes the paragraph.
            lineRole == LineRole.CAPTION && captionBuffer.isNotEmpty() && continuesListOfFloats(line, captionBuffer) -> {
                // The caption lines become the paragraph as they are, so the first entry of the
                // list is not lost; the caption buffer is then emptied so flushCaption does not
                // emit them again.
                flushParagraph()
                paragraphBuffer = captionBuffer
                paragraphSectionId = currentSectionId
                captionBuffer = ArrayList()
                LineRole.PARAGRAPH
            }
            else -> lineRole
        }
        // Caption continuation comes first, ahead of the reference zone.
        if (extendsCaption(line, effectiveRole)) {
            captionBuffer.add(line)
            return
        }
        // Running matter and new captions inside the reference zone still take their own paths;
        // every other role is read as a reference line.
        if (references.inside[index]
            && effectiveRole != LineRole.HEADER_FOOTER
            && effectiveRole != LineRole.CAPTION) {
            takeReferenceLine(index, line)
            return
        }
        // Only these roles break the reference flow; running matter and captions leave
        // lastReferenceLine set, so an entry can continue across a page footer or a float.
        if (effectiveRole == LineRole.HEADING || effectiveRole == LineRole.PARAGRAPH || effectiveRole == LineRole.EQUATION) {
            lastReferenceLine = null
        }
        when (effectiveRole) {
            LineRole.HEADER_FOOTER -> takeRunningMatter(line)
            LineRole.HEADING -> takeHeading(index, line)
            LineRole.CAPTION -> takeCaption(line)
            LineRole.EQUATION -> takeEquation(line)
            LineRole.PARAGRAPH -> takeParagraph(line)
        }
    }

    /**
     * Whether [line] extends a caption: by reopening the last flushed one or by continuing the
     * open one. Headings, running matter and equations never do.
     */
    fun DocumentStructureEstimator.extendsCaption(line: Line, role: LineRole): Boolean {
        // These roles never extend a caption, so the reopen check, which changes blocks, is not
        // even tried for them.
        if (role == LineRole.HEADING || role == LineRole.HEADER_FOOTER || role == LineRole.EQUATION) return false
        if (reopensCaption(line)) return true
        return continuesCaption(line, role)
    }

    /**
     * Whether [line] continues the open caption: it merges with the caption's last line or
     * continues the caption in the next column.
     */
    fun DocumentStructureEstimator.continuesCaption(line: Line, role: LineRole): Boolean {
        val opener = captionBuffer.firstOrNull() ?: return false
        val last = captionBuffer.last()
        // An algorithm caption does not take the pseudo-code lines beneath it.
        if (CaptionLabel.fromCaptionText(opener.text) == CaptionLabel.ALGORITHM && DocumentStructureEstimator.isPseudoCodeLine(line.text)) return false
        if (role == LineRole.CAPTION && opensAnotherCaption(line, last, opener)) return false
        return canMerge(line, last) || continuesCaptionInNextColumn(line, captionBuffer, bodySize)
    }

    fun DocumentStructureEstimator.takeReferenceLine(index: Int, line: Line) {
        flushParagraph()
        flushHeading()
        flushCaption()
        flushEquation()
        // A line flagged as starting an entry never merges, even when its geometry would let it
        // join the line above.
        if (canMerge(line, referenceBuffer.lastOrNull()) && !line.startsEntry) {
            referenceBuffer.add(line)
        } else {
            // A new block may still continue the entry the previous reference line belonged to.
            val openContinues = lastReferenceLine
                ?.let { continuesEntry(index, line, it, runningMatterBetween = referenceBuffer.isEmpty()) }
                ?: false
            // continuesEntry is evaluated before the flush, while referenceBuffer still shows
            // whether anything came between; the flag then belongs to the new block.
            flushReference()
            referenceBuffer = arrayListOf(line)
            referenceContinuesEntry = openContinues
        }
        lastReferenceLine = line
    }

    /**
     * Whether [line], which does not merge with [previous], still continues [previous]'s
     * reference entry across a page or column break (or across running matter).
     */
    fun DocumentStructureEstimator.continuesEntry(
        index: Int,
        line: Line,
        previous: Line,
        runningMatterBetween: Boolean,
    ): Boolean {
        // Tolerance is in the same units as the line coordinates.
        val tolerance = 2f
        // The flow broke: another page, a jump to another column, or running matter in between.
        val broken = (previous.pageIndex != line.pageIndex
            || line.top > previous.top && (line.left >= previous.right - tolerance || line.right <= previous.left + tolerance)
            || runningMatterBetween && canMerge(line, previous))
        if (broken && !line.startsEntry
            && !DocumentStructureEstimator.opensWithEntryLabel(line.text)) {
            // A broken flow continues the entry unless the line could open one by its anchor; even
            // then it continues if the list marks its entries and the previous text did not end an
            // entry.
            return !anchorMayOpenAnEntry(line)
                || listMarksEntries[index] && !DocumentStructureEstimator.endsAnEntry(previous.text)
        }
        return false
    }

    fun DocumentStructureEstimator.takeRunningMatter(line: Line) {
        flushParagraph()
        flushHeading()
        flushCaption()
        flushReference()
        flushEquation()
        // A watermark's text stays out of the stream; only its quad is kept.
        if (line.artifact == CoreArtifact.Kind.WATERMARK) {
            append(Block(
                id = nextBlockId(),
                kind = BlockKind.HEADER_FOOTER,
                text = null,
                quads = listOf(quad(line)),
                sectionId = null,
                readingOrder = readingOrder,
                lineMap = emptyList(),
            ))
            return
        }
        val margin = joiner.join(listOf(line))
        append(Block(
            id = nextBlockId(),
            kind = BlockKind.HEADER_FOOTER,
            text = margin.text,
            quads = listOf(quad(line)),
            sectionId = null,
            readingOrder = readingOrder,
            lineMap = lineMap(listOf(line), margin),
        ))
    }

    fun DocumentStructureEstimator.takeHeading(index: Int, line: Line) {
        flushParagraph()
        flushCaption()
        flushReference()
        flushEquation()
        // A numbered, anchored or boundary line opens a heading of its own.
        if (canMerge(line, headingBuffer.lastOrNull())
            && DocumentStructureEstimator.numberedHeadingDepth(line.text) == null
            && line.anchorDepth == null
            && !listHeadings.contains(index)) {
            headingBuffer.add(line)
        } else {
            flushHeading()
            headingBuffer = arrayListOf(line)
            headingIsBodySetListHeading = index in bodySetListHeadings
            // The previous line, if any, may carry a number piece for this heading; index 0 has
            // none and passes null.
            headingNumberPieceDepth = numberPieceDepth(lines.getOrNull(index - 1), line)
        }
    }

    fun DocumentStructureEstimator.takeCaption(line: Line) {
        flushParagraph()
        flushHeading()
        flushReference()
        flushEquation()
        if (continuesCaption(line, LineRole.CAPTION)) {
            captionBuffer.add(line)
        } else {
            flushCaption()
            captionBuffer = arrayListOf(line)
        }
    }

    fun DocumentStructureEstimator.takeEquation(line: Line) {
        flushParagraph()
        flushHeading()
        flushCaption()
        flushReference()
        val previous = equationBuffer.lastOrNull()
        // Lines in the same equation cluster join regardless of geometry; unclustered lines join
        // only an unclustered predecessor they can merge with.
        val joinsCluster = line.equationCluster != null && line.equationCluster == previous?.equationCluster
        val joinsLoose = line.equationCluster == null && previous?.equationCluster == null &&
            canMerge(line, previous)
        if (joinsCluster || joinsLoose) {
            equationBuffer.add(line)
        } else {
            flushEquation()
            equationBuffer = arrayListOf(line)
        }
    }

    fun DocumentStructureEstimator.takeParagraph(line: Line) {
        flushHeading()
        flushCaption()
        flushReference()
        flushEquation()
        // The section id is captured when a paragraph opens, so a paragraph keeps the section it
        // started in.
        if (breaksParagraph(line, paragraphBuffer, spacing)) {
            flushParagraph()
            paragraphSectionId = currentSectionId
            paragraphBuffer = arrayListOf(line)
        } else {
            paragraphBuffer.add(line)
        }
    }

    /**
     * Flushes every buffer, settles the heading levels and nests the outline. A heading's
     * level comes from the anchored levels first, then from its numbering, then from its
     * font size band.
     */
    fun DocumentStructureEstimator.finish(): Pair<List<Block>, List<OutlineNode>> {
        // The heading is flushed first and the paragraph last, so a trailing paragraph of 120
        // characters or more can still admit the leading headings.
        flushHeading()
        flushCaption()
        flushReference()
        flushEquation()
        flushParagraph()
        // If no body paragraph ever appeared, the same at-most-one rule applies to the leading
        // headings here.
        if (!hasSeenParagraph && leadingHeadings.size <= 1) flatHeadings += leadingHeadings

        val documentHierarchyLevels = anchoredLevels(flatHeadings, anchoredHeadings)
        // Write the anchored levels onto the heading blocks.
        if (documentHierarchyLevels.isNotEmpty()) {
            val blocksById = blocks.associateBy { it.id }
            anchoredHeadings.forEach { (sectionId, anchor) ->
                if (sectionId in documentHierarchyLevels) {
                    blocksById[anchor.blockId]?.headingLevel = anchor.level
                }
            }
        }
        // With fewer than two headings no outline is built, though anchored levels have already
        // been written onto blocks.
        if (flatHeadings.size < 2) return blocks to emptyList()

        // Size-banded levels for the headings without a numbered level.
        val entries = flatHeadings
        // Only headings without a numbered level shape the size bands, so numbered headings do not
        // shift the band levels of the rest.
        val bandSizes = entries.filter { it.numberedLevel == null }.map { it.fontSize }.toSet()
        val bandLevels = levelsBySize(bandSizes)
        // Level precedence: anchored level, then numbered level, then size band, with 0 as the
        // fallback.
        val withDocumentHierarchyLevels = entries.map { entry ->
            val level = documentHierarchyLevels[entry.node.id]
                ?: entry.numberedLevel
                ?: bandLevels[entry.fontSize]
                ?: 0
            level to entry.node
        }
        return blocks to nest(withDocumentHierarchyLevels)
    }
}

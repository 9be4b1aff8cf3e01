package com.bradania.zotero.reading

import com.bradania.zotero.reading.DocumentStructureEstimator.Block
import com.bradania.zotero.reading.DocumentStructureEstimator.BlockLine
import com.bradania.zotero.reading.DocumentStructureEstimator.Line
import com.bradania.zotero.reading.DocumentStructureEstimator.LineRole
import com.bradania.zotero.reading.DocumentStructureEstimator.OutlineNode
import com.bradania.zotero.reading.DocumentStructureEstimator.Quad
import kotlin.math.abs
import kotlin.math.max
import com.bradania.mendeley.reading.CaptionLabel

// Building the estimator's blocks and outline, and the structure rules that decide which lines
// belong to a caption or list of floats and which continue a paragraph.

// A section numbering run printed on its own, no title: one to four counter depths
// (`15`, `4.5.`, `4.4.1`), optionally followed by a bar.
private val BARE_SECTION_NUMBER = Regex("""^\d{1,2}(?:\.\d{1,2}){0,3}\.?\s*\|?$""")

// A caption/label word in running text — `Figure 2`, `FIGURE 1A`, `Table 2`, `Algorithm 1`,
// … followed by a space or a digit.
private val LABEL_WORD_IN_SENTENCE = Regex(
    "(?<![A-Za-z])(?:[Ff]igure|[Ff]ig\\.|FIGURE|[Tt]able|TABLE|[Tt]ab\\.|[Aa]lgorithm|[Ss]cheme|SCHEME)" +
        "(?=[\\t\\n\\f\\r\\p{Z}]|[0-9])"
)

val LABEL_QUALIFIERS = listOf("supplementary", "extended data", "source data", "supplemental", "appendix")

const val CAPTION_NEXT_COLUMN_ROW_SLACK = 0.35f

const val CAPTION_NEXT_COLUMN_MIN_WORDS = 3

// =====================================================================
//  Blocks
// =====================================================================

// Inline script runs for the block's lines.
internal fun DocumentStructureEstimator.scripts(
    buffer: List<Line>,
    joined: JoinedLines,
): List<InlineScriptRules.BlockRun>? {
    return InlineScriptRules.blockRuns(buffer) { joined }
}

// Assembles the estimator's per-line facts into block lines. `shippedRecords` picks whether the
// joiner's shipped records supply each line's join tail and join edits.
fun DocumentStructureEstimator.lineMap(
    buffer: List<Line>,
    joined: JoinedLines,
    shippedRecords: Boolean = true,
): List<BlockLine> {
    val records = if (shippedRecords) joiner.shippedRecords(buffer, joined) else null
    return buffer.mapIndexed { i, line ->
        val joinText = records?.get(i)?.legacyTail
        val joinEdits = records?.get(i)?.edits?.takeIf { it.isNotEmpty() }
        BlockLine(
            line.pageIndex,
            line.startCharIndex,
            joined.lineTexts[i].length,
            joined.offsets[i],
            line.fontSize.takeIf { it > 0f },
            joinText,
            joinEdits,
            line.pdfInserted.takeIf { it.isNotEmpty() },
            omittedCharacters(line, joined.keptEndHyphen && i == buffer.lastIndex).takeIf { it.isNotEmpty() },
        )
    }
}

// With a kept end hyphen, drops the omitted offset that sits at the end of the line's text.
private fun omittedCharacters(line: Line, keptHyphen: Boolean): List<Int> {
    if (!keptHyphen) return line.pdfOmitted
    // Only the offset equal to the text length is removed, the position right after the last
    // character where the kept hyphen sits.
    val hyphen = line.pdfOmitted.indexOf(line.text.length)
    return if (hyphen < 0) line.pdfOmitted else line.pdfOmitted.filterIndexed { index, _ -> index != hyphen }
}

// The printed-number depth of `before` when it is a bare section number set just ahead of `line`
// on the same row; null otherwise.
internal fun numberPieceDepth(before: Line?, line: Line): Int? {
    // The number must end no more than one unit past the line's left edge, so it sits before the
    // line and not over it.
    if (before == null || before.pageIndex != line.pageIndex || before.right > line.left + 1f) return null
    if (!piecesOfOneRow(before, line)) return null
    if (!BARE_SECTION_NUMBER.matches(before.text.trim())) return null
    return printedNumberDepth(before.text)
}

// Levels for the anchored headings. An anchored heading is kept when it was promoted, or when its
// size and level don't match the size and number-derived level of an unanchored numbered heading.
internal fun anchoredLevels(
    headings: List<HeadingEntry>,
    anchored: Map<String, AnchoredHeading>,
): Map<String, Int> {
    val numberedSizes = headings
        .filter { it.node.id !in anchored && it.numberedLevel == null }
        .mapNotNull { e ->
            val depth = e.numberPieceDepth ?: printedNumberDepth(e.node.title) ?: return@mapNotNull null
            e.fontSize to levelOfDepth(depth)
        }.toSet()
    return anchored
        .filterValues { !(!it.promoted && (it.fontSize to it.level) in numberedSizes) }
        .mapValues { it.value.level }
}

// Assembles the lines into blocks and an outline, one role per line.
fun DocumentStructureEstimator.buildBlocksAndOutline(
    lines: List<Line>,
    roles: List<LineRole>,
    references: ReferenceList,
): Pair<List<Block>, List<OutlineNode>> {
    val insideRef = references.inside
    // Spacing is document-wide.
    val blocks = BlockAssembly(lines, references, rowSpacing(lines, roles, insideRef))
    lines.forEachIndexed { i, line -> with(blocks) { take(i, line, roles[i]) } }
    return with(blocks) { finish() }
}

fun DocumentStructureEstimator.continuesParagraph(
    line: Line,
    paragraph: List<Line>,
): Boolean {
    val key = CaptionLabel.captionKey(line.text) ?: return false
    if (paragraph.isEmpty() || !isSetAsNextLine(line, paragraph)) return false
    val face = labelFace(line, 0)
    // A bold label with no face data at all reads as a heading, not running text.
    val unknownFaceHeading = line.faceRuns.isEmpty() && line.labelFace == FaceClass.UNKNOWN && line.isBold
    // An italic label continues only when the paragraph's own label words are italic too.
    if (!lastRowEndsSentence(paragraph) && (face != FaceClass.ITALIC || face in labelWordFaces(paragraph)) &&
        !unknownFaceHeading
    ) {
        return true
    }
    return isNextListEntry(line, key, paragraph)
}

fun DocumentStructureEstimator.continuesListOfFloats(
    line: Line,
    caption: List<Line>,
): Boolean {
    val key = CaptionLabel.captionKey(line.text) ?: return false
    val openedEntries = caption.sumOf { CaptionLabel.listEntries(it.text).size }
    // A list of floats needs at least two entries already opened in the caption before another
    // line can extend it.
    if (openedEntries < 2 || !isSetAsNextLine(line, caption)) return false
    // A label that also appears in running text ends the list unless its number is lettered.
    if (CaptionLabel.fromCaptionText(line.text).isAlsoSetInRunningText() && !CaptionLabel.captionNumberIsLettered(line.text)) return false
    return isNextListEntry(line, key, caption)
}

// Whether `line` is set as the next row under `block`: same page and size, mergeable, below the
// last non-tail line, in its column or flush with it, and no farther down than the block's
// typical row gap.
fun DocumentStructureEstimator.isSetAsNextLine(
    line: Line,
    block: List<Line>,
): Boolean {
    val last = block.lastOrNull() ?: return false
    // The anchor is the line a row sits under; appended tails sit under nothing.
    val anchorIndex = block.indexOfLast { !it.isInlineTail }
    val anchor = block.getOrElse(anchorIndex) { return false }
    if (anchor.pageIndex != line.pageIndex) return false
    if (abs(anchor.fontSize - line.fontSize) >= 0.5f) return false
    if (line.columnWidth <= 0f || anchor.columnWidth <= 0f) return false
    if (!canMerge(line, anchor) || !canMerge(line, last)) return false
    val fs = max(anchor.fontSize, line.fontSize)
    val left = line.left - line.columnIndent
    val anchorLeft = anchor.left - anchor.columnIndent
    // The block's rightmost edge from the anchor on, tails included.
    val anchorRight = block.drop(anchorIndex).fold(anchor.right) { r, l -> max(r, l.right) }
    val baseline = line.baseline
    val anchorBaseline = anchor.baseline
    // Baselines when both lines have one, tops otherwise.
    val below = if (baseline != null && anchorBaseline != null) {
        // Coordinates grow upward here: a line is below when its baseline is at least half a font
        // size lower.
        baseline < anchorBaseline - fs * 0.5f
    } else {
        line.top < anchor.top - fs * 0.5f
    }
    val columnRight = anchorLeft + anchor.columnWidth
    val rightSlack = fs * 0.5f + 1.5f
    val inColumn = abs(left - anchorLeft) <= 1.5f &&
        abs(line.columnWidth - anchor.columnWidth) <= 1.5f &&
        line.columnIndent <= fs * 1.0f
    // A line aligned with the anchor's own left edge also qualifies, even when its column facts
    // differ.
    val flushWithRow = abs(line.left - anchor.left) <= fs * 0.5f
    if (!below || !(inColumn || flushWithRow)) return false
    // Both the block's right edge and the new line must end near the column's right edge. A short
    // row on either side means a different block or a break.
    if (abs(anchorRight - columnRight) > rightSlack || line.right > columnRight + rightSlack) return false
    // Row gaps inside the block, tails and page breaks skipped; the median sets the allowed gap.
    val gaps = ArrayList<Float>()
    for (index in 1 until block.size) {
        val above = block[index - 1]
        val under = block[index]
        if (!above.isInlineTail && !under.isInlineTail && above.pageIndex == under.pageIndex) {
            gaps.add(above.bottom - under.top)
        }
    }
    // With no usable gaps the allowed distance is 0.6 of the font size, e.g. 6 points at size 10.
    // The median can only widen it.
    var widest = fs * 0.6f
    if (gaps.isNotEmpty()) {
        // The upper median of the gaps: with gaps 12, 13, 30 it picks 13, so one wide gap can't
        // stretch the allowed distance. The quarter-size margin absorbs rounding in row positions.
        widest = max(widest, gaps.sorted()[gaps.size / 2] + fs * 0.25f)
    }
    return anchor.bottom - line.top <= widest
}

fun labelFace(
    line: Line,
    offset: Int,
): FaceClass {
    if (offset == 0 && line.faceRuns.isEmpty()) return line.labelFace
    if (line.faceRuns.isNotEmpty() && offset >= 0) {
        // Only the first four characters from `offset` are searched for a non-space. A label
        // starting later reads as unknown, as does a negative offset.
        for (i in offset until minOf(line.text.length, offset + 4)) {
            if (!line.text[i].isWhitespace()) return line.faceRuns.lastOrNull { it.offset <= i }?.face ?: FaceClass.UNKNOWN
        }
    }
    return FaceClass.UNKNOWN
}

// The known faces of label words set mid-line in the block's running text.
fun labelWordFaces(block: List<Line>): Set<FaceClass> =
    block.flatMapTo(mutableSetOf()) { l ->
        if (l.faceRuns.isEmpty()) return@flatMapTo emptySequence<FaceClass>()
        LABEL_WORD_IN_SENTENCE.findAll(l.text).mapNotNull { m ->
            labelFace(l, m.range.first).takeIf { m.range.first > 0 && it != FaceClass.UNKNOWN }
        }
    }

// Whether `key` succeeds the last list entry of the same kind in `block`, with its label set in
// the same face as that entry's.
fun isNextListEntry(
    line: Line,
    key: String,
    block: List<Line>,
): Boolean {
    // Keys are expected to have a kind prefix ending in '-'. A key without one never continues a
    // list.
    val kindEnd = key.indexOf('-')
    if (kindEnd < 0) return false
    val kind = key.take(kindEnd + 1)
    val last =
        block.asReversed().firstNotNullOfOrNull { l ->
            CaptionLabel.listEntries(l.text).lastOrNull { (k, _) -> k.startsWith(kind) }?.let { l to it }
        } ?: return false
    // The successor must match exactly, and the face of the entry's label must equal the face at
    // the start of the new line.
    return CaptionLabel.successorKey(last.second.first) == key && labelFace(last.first, last.second.second) == labelFace(line, 0)
}

internal fun DocumentStructureEstimator.opensAnotherCaption(
    line: Line,
    previous: Line,
    anchor: Line,
): Boolean {
    val key = CaptionLabel.captionKey(line.text) ?: return false
    // A repeat of the anchor's own key never opens a new caption.
    if (key == CaptionLabel.captionKey(anchor.text)) return false // a repeat of the anchor's own label
    // A previous line ending in a word like "supplementary" or "appendix" qualifies the label, so
    // the label continues that line.
    if (endsWithLabelQualifier(previous.text)) return false
    // Lines sharing at least half a row sit side by side.
    val shared = minOf(line.top, previous.top) - maxOf(line.bottom, previous.bottom)
    // Overlap is the smaller top minus the larger bottom, so it is negative when the rows don't
    // meet. Half a row counts against the shorter of the two heights, e.g. heights 10 and 8
    // overlapping by 4 qualify.
    if (shared * 2 >= minOf(line.top - line.bottom, previous.top - previous.bottom)) return true
    if (endsSentence(previous) && line.labelFace == FaceClass.ITALIC && anchor.labelFace == FaceClass.ITALIC &&
        previous.endFace == FaceClass.TEXT
    ) {
        return true
    }
    // Otherwise the label must be followed by a colon.
    val label = CaptionLabel.labelText(line.text) ?: return false
    val start = line.text.indexOf(label)
    if (start < 0) return false
    // Both ASCII and ideographic spaces are skipped, and both ASCII and full-width colons are
    // accepted.
    val tail = line.text.substring(start + label.length).dropWhile { it == ' ' || it == '\u3000' }
    return tail.firstOrNull() == ':' || tail.firstOrNull() == '：'
}

fun continuesCaptionInNextColumn(
    line: Line,
    lines: List<Line>,
    bodySize: Float,
): Boolean {
    val anchor = lines.firstOrNull() ?: return false
    if (lines.size < 2 || line.pageIndex != anchor.pageIndex) return false
    val rowSize = anchor.fontSize
    // Only text set smaller than the body by at least half a point counts as a caption here.
    if (rowSize <= 0f || abs(line.fontSize - rowSize) >= 0.5f || rowSize >= bodySize - 0.5f) return false
    val rightExtent = lines.fold(lines[0].right) { r, l -> max(r, l.right) }
    // The line must start right of the caption's widest row, on roughly the anchor's row: within
    // 0.35 of the row size, e.g. 3.5 at size 10.
    if (line.left < rightExtent || abs(line.top - anchor.top) > rowSize * CAPTION_NEXT_COLUMN_ROW_SLACK) return false
    return line.text.split(' ', '\u3000').count { word -> word.any(Char::isLetter) } >= CAPTION_NEXT_COLUMN_MIN_WORDS
}

fun endsWithLabelQualifier(text: String): Boolean {
    val lower = text.trim().lowercase()
    return LABEL_QUALIFIERS.any(lower::endsWith)
}

fun DocumentStructureEstimator.breaksParagraph(
    line: Line,
    paragraph: List<Line>,
    spacing: RowSpacing = RowSpacing.NONE,
): Boolean = lineRules.breaksParagraph(line, paragraph, spacing)

fun DocumentStructureEstimator.rowSpacing(
    lines: List<Line>,
    roles: List<LineRole>,
    inReferenceList: List<Boolean>,
): RowSpacing = lineRules.spacing(lines, roles, inReferenceList)

fun DocumentStructureEstimator.opensBackMatterSection(
    line: Line,
    paragraph: List<Line>,
): Boolean = lineRules.opensBackMatterSection(line, paragraph)

fun DocumentStructureEstimator.lastRowEndsSentence(paragraph: List<Line>): Boolean = lineRules.lastRowEndsSentence(paragraph)

// Depth 1 is level 0; levels are capped at 3.
internal fun levelOfDepth(depth: Int): Int = minOf(depth - 1, 3)

fun DocumentStructureEstimator.endsSentence(line: Line): Boolean = lineRules.endsSentence(line)

fun DocumentStructureEstimator.closesSentence(line: Line): Boolean = lineRules.closesSentence(line)

fun DocumentStructureEstimator.canMerge(
    line: Line,
    previous: Line?,
): Boolean = lineRules.canMerge(line, previous)

/**
 * Pages in the quad are counted from 1.
 */
fun DocumentStructureEstimator.quad(line: Line): Quad = Quad(line.pageIndex + 1, line.left, line.top, line.right, line.bottom)

// =====================================================================
//  Outline
// =====================================================================

internal fun DocumentStructureEstimator.levelsBySize(sizes: Set<Float>): Map<Float, Int> {
    val desc = sizes.sortedDescending()
    // The largest size gets level 0 and each smaller size one more, capped at 3. Sizes 18, 14, 12,
    // 11 and 10 map to 0, 1, 2, 3 and 3.
    return HashMap<Float, Int>().apply { desc.forEachIndexed { rank, s -> this[s] = minOf(rank, 3) } }
}

// Nests level-tagged nodes into a tree: a node at level n first closes open nodes until n remain,
// and every closed node becomes a child of the node still open above it, or a root.
internal fun DocumentStructureEstimator.nest(flat: List<Pair<Int, OutlineNode>>): List<OutlineNode> {
    val roots = mutableListOf<OutlineNode>()
    val stack = mutableListOf<OutlineNode>()
    for ((level, node) in flat) {
        // The stack holds the open path from a root, one node per level. Popping until `level`
        // nodes remain makes the top the parent of the incoming node. A level deeper than the
        // stack just pushes, so skipped levels nest under the nearest open node.
        while (stack.size > level) {
            val done = stack.removeAt(stack.lastIndex)
            if (stack.isEmpty()) roots.add(done) else stack.last().children.add(done)
        }
        node.level = level
        stack.add(node)
    }
    // Nodes still open at the end are closed deepest first, so each one lands in its parent before
    // the parent is itself closed.
    while (stack.isNotEmpty()) {
        val done = stack.removeAt(stack.lastIndex)
        if (stack.isEmpty()) roots.add(done) else stack.last().children.add(done)
    }
    return roots
}

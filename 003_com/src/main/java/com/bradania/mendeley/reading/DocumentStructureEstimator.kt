package com.bradania.mendeley.reading

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Builds a best-effort structure tree — semantic blocks plus a bookmark-style
 * outline — from classified text lines.
 *
 * The estimator works on plain [Line] values and holds no reference to a PDF
 * engine. Page height is supplied per line, so the detector can be exercised
 * without PDF bytes.
 */
class DocumentStructureEstimator(
    /** Join engine for block text. Defaults to a [LineJoiner] with an empty vocabulary. */
    private val joiner: LineJoiner = LineJoiner(HyphenVocabulary.EMPTY),
    /**
     * Optional debug hook receiving column-detection decisions. Never called
     * unless the caller opts in; it does not affect output.
     */
    internal val debugLog: ((String) -> Unit)? = null,
) {
    /**
     * One extracted text line. [startCharIndex] is the index of the line's
     * first character in the page text, or -1 when unknown.
     */
    class Line(
        val pageIndex: Int,
        val pageHeight: Float,
        var text: String,
        var left: Float,
        var top: Float,
        var right: Float,
        var bottom: Float,
        val fontSize: Float,
        val isBold: Boolean = false,
        val fontName: String = "",
        var startCharIndex: Int = -1,
        /** Share of the line's glyphs set in a math font. */
        val mathFontRatio: Float = 0f,
        /** Other font sizes that occur within this line (superscripts etc.). */
        val significantSizes: Set<Float> = emptySet(),
        val joinsNext: Boolean = false,
    ) {
        /** When set, lines sharing it render as one equation block. */
        var equationCluster: Int? = null
        var columnIndent: Float = 0f // left minus the enclosing column's edge
        /** Indented line that sits beside a body line and continues it. */
        var isInlineTail: Boolean = false
        var mathRuns: List<InlineMathRules.Run> = emptyList()
        val width: Float get() = right - left
        val centerX: Float get() = (left + right) / 2
        val centerY: Float get() = (top + bottom) / 2
    }

    enum class BlockKind(val wire: String) {
        HEADING("heading"), PARAGRAPH("paragraph"), HEADER_FOOTER("headerFooter"),
        FIGURE("figure"), CAPTION("caption"), TABLE("table"),
        EQUATION("equation"), REFERENCE("reference"), UNKNOWN("unknown"),
    }

    /**
     * page is 1-based (pageIndex + 1), and top is above bottom.
     */
    class Quad(val page: Int, val left: Float, val top: Float, val right: Float, val bottom: Float)

    /**
     * Maps a contiguous run of a block's text to one source line. Offsets are in
     * UTF-16 units.
     */
    class BlockLine(
        val pageIndex: Int,
        val pdfStartIndex: Int,
        val utf16Length: Int,
        /** Where this line's text begins inside [Block.text]. */
        val blockTextOffset: Int,
        /** Line font size; null when it is not positive. */
        val fontSize: Float? = null,
        val legacyTail: String? = null,
        /** Edits to apply after projecting this line's text slice. */
        val legacyEdits: List<LineJoinBasis.Edit>? = null,
    )

    /**
     * A block's [text] is the joined string; [lineMap] maps each source line
     * back to its offsets in the page text.
     */
    class Block(
        val id: String,
        val kind: BlockKind,
        val text: String?,
        val quads: List<Quad>,
        val sectionId: String?,
        val readingOrder: Int,
        val lineMap: List<BlockLine>,
        val captionBlockId: String? = null,
        val inlineMath: List<InlineMathRules.Span>? = null, // paragraph and reference blocks
    )

    class OutlineNode(
        val id: String,
        val title: String,
        var level: Int,
        val destinationPage: Int, // 1-based
        val destinationX: Float,
        val destinationY: Float,
        val children: MutableList<OutlineNode>,
        val blockIds: List<String>,
    )

    /** A recognized caption reference in body prose — becomes a link overlay. */
    class Mention(val pageIndex: Int, val start: Int, val length: Int, val label: String, val targetBlockId: String)

    class Result(
        val blocks: List<Block>,
        val outline: List<OutlineNode>,
        /** Caption references found in body lines. */
        val mentions: List<Mention>,
        /** Dominant body font size. */
        val bodySize: Float,
    )

    /** Shared counter for equation cluster ids across pages. */
    class Counter {
        var value: Int = 0
    }

    /** Tuned thresholds. */
    object Tuning {
        const val MAX_PAGES_SCANNED: Int = 500
        const val HEADER_FOOTER_MARGIN_RATIO: Float = 0.06f
        const val HEADER_FOOTER_MAX_LENGTH: Int = 80
        const val HEADING_SIZE_RATIO: Float = 1.15f
        const val HEADING_MAX_LENGTH: Int = 140
        const val MAX_HEADING_LEVELS: Int = 4
        const val MIN_HEADING_COUNT_FOR_OUTLINE: Int = 2
        const val MIN_PAGES_FOR_RUNNING_TITLE_CHECK: Int = 3
        const val MAX_LEADING_HEADINGS_BEFORE_FIRST_PARAGRAPH: Int = 1
        const val LEADING_PARAGRAPH_BLOCK_CHAR_THRESHOLD: Int = 120

        /** Column detection. */
        const val WIDE_LINE_WIDTH_RATIO: Float = 0.62f
        const val MIN_LINES_FOR_COLUMN_DETECTION: Int = 6
        const val MIN_NARROW_LINES_FOR_COLUMN_DETECTION: Int = 6
        const val COLUMN_CENTRAL_BAND_RATIO: Float = 0.20f
        const val MIN_COLUMN_GUTTER_RATIO: Float = 0.06f
        const val MIN_COLUMN_LINE_COUNT: Int = 3
        const val COLUMN_VOTER_WIDTH_RATIO: Float = 0.30f
        const val MAX_GUTTER_CROSSING_RATIO: Float = 0.30f
        const val MIN_COLUMN_LINE_SHARE: Float = 0.60f
    }

    // region Page-level API

    /** Classify and structure one document: one input element per page, in page order. Null when no text. */
    fun estimate(pages: List<List<Line>>): Result? {
        val all = pages.flatten()
        if (all.isEmpty()) return null
        val bodySize = dominantFontSize(all)
        if (bodySize <= 0f) return null

        // Equation clusters are assigned per page, then each page is reordered
        // for columns; everything below works on the reordered sequence.
        val nextCluster = Counter()
        val lines = ArrayList<Line>()
        for (pageLines in pages) {
            // Writes equationCluster, columnIndent and isInlineTail into the page's Line objects.
            // The reorder steps, classifyRole and canMerge all read those fields, so this must run
            // first, and bodySize must already be known for the whole document.
            assignEquationClusters(pageLines, bodySize, nextCluster)
            lines += groupEquationClusters(
                attachInlineTails(reorderForColumns(pageLines)),
            )
        }
        if (lines.isEmpty()) return null
        val bodyFontName = dominantFontName(all)

        val roles = lines.map { classifyRole(it, bodySize, bodyFontName) }.toMutableList()
        demoteRepeatedRunningTitles(roles, lines, pages.size)

        val (blocks, outline) = buildBlocksAndOutline(lines, roles)
        if (blocks.isEmpty()) return null
        return Result(blocks, outline, buildCitationMentions(lines, roles, blocks), bodySize)
    }

    private fun blockText(buffer: List<Line>): String = joiner.join(buffer).text

    /** When [shippedRecords] is set, each line also carries the joiner's legacy tail and edits. */
    private fun lineMap(buffer: List<Line>, shippedRecords: Boolean = true): List<BlockLine> {
        val joined = joiner.join(buffer)
        // records is read by index in step with buffer. Without shipped records the legacy fields
        // stay null.
        val records = if (shippedRecords) joiner.shippedRecords(buffer, joined) else null
        return buffer.mapIndexed { i, line ->
            val record = records?.get(i)
            BlockLine(
                line.pageIndex, line.startCharIndex, joined.lineTexts[i].length,
                joined.offsets[i], fontSize = line.fontSize.takeIf { it > 0f },
                legacyTail = record?.legacyTail, legacyEdits = record?.edits?.takeIf { it.isNotEmpty() },
            )
        }
    }

    /** Links references to captioned floats in body lines to their caption blocks. */
    private fun buildCitationMentions(lines: List<Line>, roles: List<LineRole>, blocks: List<Block>): List<Mention> {
        // The first caption block per key wins. Captions with null text or no key are skipped.
        val captionBlockIdByKey = HashMap<String, String>()
        for (block in blocks) {
            if (block.kind == BlockKind.CAPTION) {
                captionBlockIdByKey.putIfAbsent(CaptionLabel.captionKey(block.text ?: continue) ?: continue, block.id)
            }
        }
        if (captionBlockIdByKey.isEmpty()) return emptyList()

        val results = ArrayList<Mention>()
        for ((index, line) in lines.withIndex()) {
            val role = roles[index]
            // Lines without a page-text index (-1) cannot be mapped to positions.
            if (role == LineRole.CAPTION || role == LineRole.HEADER_FOOTER ||
                role == LineRole.EQUATION || line.startCharIndex < 0
            ) continue
            for (match in CaptionLabel.mentionMatches(line.text)) {
                val groups = match.groups
                val label = groups[1]?.value ?: continue
                val rawNumber = groups[2]?.value ?: continue
                val targetId = captionBlockIdByKey[CaptionLabel.key(label, rawNumber)] ?: continue
                // The range is inclusive. Example: startCharIndex 1200 and a match at 15..22 give
                // start 1215 and length 8.
                results.add(
                    Mention(
                        line.pageIndex, line.startCharIndex + match.range.first, match.range.last - match.range.first + 1,
                        match.value, targetId,
                    ),
                )
            }
        }
        return results
    }

    private fun dominantFontSize(lines: List<Line>): Float {
        val counts = HashMap<Float, Int>()
        // Weighted by text length, and an empty line weighs 1, so the size of the most text wins,
        // not the most lines.
        for (line in lines) counts.merge(line.fontSize, max(line.text.length, 1), Int::plus)
        return counts.keyWithLargestValue() ?: 0f
    }

    /** Dominant body face name (weighted by text length). */
    private fun dominantFontName(lines: List<Line>): String {
        val counts = HashMap<String, Int>()
        for (line in lines) {
            if (line.fontName.isNotEmpty()) counts.merge(line.fontName, max(line.text.length, 1), Int::plus)
        }
        return counts.keyWithLargestValue() ?: ""
    }

    // endregion

    // region Classification

    enum class LineRole { HEADING, HEADER_FOOTER, CAPTION, EQUATION, PARAGRAPH }

    private fun classifyRole(line: Line, bodySize: Float, bodyFontName: String): LineRole {
        // Short lines at or below body size in the top/bottom margin band.
        val margin = Tuning.HEADER_FOOTER_MARGIN_RATIO * line.pageHeight
        // Coordinates run y-up: top is greater than bottom, and the header band lies just below
        // pageHeight. Example: on a 792pt page the margin is 47.52, so a header line has top >
        // 744.48 and a footer line has bottom < 47.52.
        val inHeaderBand = line.top > line.pageHeight - margin
        val inFooterBand = line.bottom < margin
        if ((inHeaderBand || inFooterBand) && line.fontSize <= bodySize &&
            line.text.length <= Tuning.HEADER_FOOTER_MAX_LENGTH
        ) {
            return LineRole.HEADER_FOOTER
        }
        // Isolated page numbers near the top or bottom of the page.
        if (line.text.length <= 4 && line.text.all { it.isDigit() } &&
            (line.bottom < line.pageHeight * 0.12f || line.top > line.pageHeight * 0.88f)
        ) {
            // Looser band than the margin rule: 12% of the page (bottom < 95.04 on a 792pt page).
            // It accepts up to four ASCII-or-Unicode digits at any font size. An empty line also
            // passes the digit test.
            return LineRole.HEADER_FOOTER
        }
        // Order matters. Captions win over every later rule, so a large-font caption never becomes
        // a heading. TOC rows are caught before the equation and heading rules.
        if (CaptionLabel.isCaption(line.text)) return LineRole.CAPTION
        // Dot-leader table-of-contents rows are kept as paragraphs, before any heading rule.
        if (isTOCLeaderLine(line.text)) return LineRole.PARAGRAPH
        if (line.equationCluster != null) return LineRole.EQUATION
        // Displayed equations below heading size.
        if (line.fontSize < bodySize * Tuning.HEADING_SIZE_RATIO && isDisplayEquation(line)) {
            return LineRole.EQUATION
        }

        // Example: with bodySize 10, a heading by size needs at least 11.5pt; lines from 10 up to
        // 11.5 need bold with a letter, a section number, or a CJK face switch.
        val isLargerFont = line.fontSize >= bodySize * Tuning.HEADING_SIZE_RATIO
        val isBoldAtBodySize = line.isBold && line.fontSize >= bodySize &&
            line.fontSize < bodySize * Tuning.HEADING_SIZE_RATIO && line.text.any { it.isLetter() }
        // Numbered section headings ("2 Related Work") often render at body size
        // and weight, so the size/bold rules miss them.
        val isNumberedSection = line.fontSize >= bodySize && numberedHeadingDepth(line.text) != null
        // CJK face switch: headings set in a Gothic face against a Mincho body at
        // the same size. Float labels (図/表/写真) are excluded.
        val isFamilySwitch = looksCJKGothic(line.fontName) || (line.fontName.isEmpty() && bodyFontName.isNotEmpty())
        // A line with no font name counts as a family switch whenever the body face has a name.
        val isGothicSwitchAtBodySize = line.fontSize >= bodySize &&
            line.fontSize < bodySize * Tuning.HEADING_SIZE_RATIO &&
            containsCJK(line.text) && looksCJKMincho(bodyFontName) &&
            isFamilySwitch && !startsWithCJKFloatLabel(line.text)
        // && binds tighter than ||. The line is a paragraph when none of the four heading rules
        // holds, or when it exceeds 140 characters whatever rule matched.
        if (!isLargerFont && !isBoldAtBodySize && !isNumberedSection && !isGothicSwitchAtBodySize ||
            line.text.length > Tuning.HEADING_MAX_LENGTH
        ) {
            return LineRole.PARAGRAPH
        }
        return LineRole.HEADING
    }

    /** Headings whose text repeats on many pages are running titles. */
    private fun demoteRepeatedRunningTitles(roles: MutableList<LineRole>, lines: List<Line>, pageCount: Int) {
        if (pageCount < Tuning.MIN_PAGES_FOR_RUNNING_TITLE_CHECK) return

        val pagesBySignature = HashMap<String, MutableSet<Int>>()
        val signatures = HashMap<Int, String>()
        for ((index, line) in lines.withIndex()) {
            // Only lines already classified as headings can be demoted.
            if (roles[index] != LineRole.HEADING) continue
            val signature = runningTitleSignature(line.text)
            signatures[index] = signature
            pagesBySignature.getOrPut(signature) { HashSet() }.add(line.pageIndex)
        }
        // At least half the pages, and never fewer than three.
        val minRepeatingPages = max(
            Tuning.MIN_PAGES_FOR_RUNNING_TITLE_CHECK,
            (pageCount + 1) / 2,
        )
        // Threshold example: 3 pages needs all 3, 5 pages needs 3, 10 pages needs 5. Digits are
        // stripped from signatures, so a running title with a changing page number still matches.
        for ((index, signature) in signatures) {
            if ((pagesBySignature[signature]?.size ?: continue) >= minRepeatingPages) {
                roles[index] = LineRole.HEADER_FOOTER
            }
        }
    }

    /** Text without digits, upper-cased, with whitespace collapsed. */
    private fun runningTitleSignature(text: String): String = text
        .filter { !it.isDigit() }
        .uppercase()
        .split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .joinToString(" ")

    // endregion

    // region Block construction

    private fun buildBlocksAndOutline(lines: List<Line>, roles: List<LineRole>): Pair<List<Block>, List<OutlineNode>> {
        val blocks = ArrayList<Block>()
        val headingEntries = ArrayList<HeadingEntry>()
        var nextBlockId = 0
        var nextOrder = 0
        var currentSectionId: String? = null

        var paragraphBuffer = ArrayList<Line>()
        var paragraphSectionId: String? = null
        var headingBuffer = ArrayList<Line>()
        var captionBuffer = ArrayList<Line>()
        var referenceBuffer = ArrayList<Line>()
        var equationBuffer = ArrayList<Line>()
        var isInReferenceSection = false

        // Ids start at block-1 and are taken by every block kind, header/footer blocks included.
        fun takeBlockId(): String { nextBlockId += 1; return "block-$nextBlockId" }

        // Headings before the first long paragraph are held back; they enter the
        // outline only when there is at most one of them.
        var hasEmittedParagraph = false
        var leadingHeadingEntries = ArrayList<HeadingEntry>()

        fun flushParagraph() {
            if (paragraphBuffer.isEmpty()) return
            val text = blockText(paragraphBuffer)
            // Only a paragraph of at least 120 joined characters ends the leading phase. If more
            // than one heading came before it, those headings are left out of the outline, but
            // their heading blocks stay in blocks.
            if (!hasEmittedParagraph && text.length >= Tuning.LEADING_PARAGRAPH_BLOCK_CHAR_THRESHOLD) {
                hasEmittedParagraph = true
                if (leadingHeadingEntries.size <= Tuning.MAX_LEADING_HEADINGS_BEFORE_FIRST_PARAGRAPH) {
                    headingEntries.addAll(leadingHeadingEntries)
                }
                leadingHeadingEntries = ArrayList()
            }
            val id = takeBlockId()
            blocks.add(
                Block(
                    id, BlockKind.PARAGRAPH, text, paragraphBuffer.map { quad(it) },
                    paragraphSectionId, nextOrder, lineMap(paragraphBuffer),
                    inlineMath = InlineMathRules.spans(paragraphBuffer, joiner.join(paragraphBuffer)),
                ),
            )
            nextOrder += 1
            paragraphBuffer = ArrayList()
        }

        fun flushHeading() {
            if (headingBuffer.isEmpty()) return
            val text = blockText(headingBuffer)
            val fontSize = headingBuffer.maxOf { it.fontSize }
            val id = takeBlockId()
            // The section id and the outline node id are the same string, so outline entries and
            // block sectionIds link by equality.
            val sectionId = "heuristic-$id"
            blocks.add(
                Block(
                    id, BlockKind.HEADING, text, headingBuffer.map { quad(it) },
                    sectionId, nextOrder, lineMap(headingBuffer),
                ),
            )
            nextOrder += 1
            val first = headingBuffer[0]
            // A numbered heading takes its level from the depth of its number.
            val numberedLevel = numberedHeadingDepth(first.text)?.let { digitDepth ->
                min(digitDepth - 1, Tuning.MAX_HEADING_LEVELS - 1)
            }
            // Level 0 is a placeholder; nest() sets the final level. The destination is the first
            // line's page, as 1-based, and its left/top.
            val node = OutlineNode(
                sectionId, text, 0, first.pageIndex + 1, first.left, first.top,
                ArrayList(), listOf(id),
            )
            // numberedLevel is depth minus one, capped at 3. For example "3.2.1 Setup" has depth 3
            // and level 2, and a five-part number also gets level 3.
            val entry = HeadingEntry(fontSize, numberedLevel, node)
            if (hasEmittedParagraph) {
                headingEntries.add(entry)
            } else {
                leadingHeadingEntries.add(entry)
            }
            // currentSectionId changes when a heading block is flushed. Captions, equations and
            // references take it at flush time; paragraphs take it when they start (see
            // paragraphSectionId).
            currentSectionId = sectionId
            headingBuffer = ArrayList()
        }

        fun flushCaption() {
            if (captionBuffer.isEmpty()) return
            val id = takeBlockId()
            val text = blockText(captionBuffer)
            blocks.add(
                Block(
                    id, BlockKind.CAPTION, text, captionBuffer.map { quad(it) },
                    currentSectionId, nextOrder, lineMap(captionBuffer),
                ),
            )
            nextOrder += 1
            captionBuffer = ArrayList()
        }

        fun flushReference() {
            if (referenceBuffer.isEmpty()) return
            val id = takeBlockId()
            val text = blockText(referenceBuffer)
            blocks.add(
                Block(
                    id, BlockKind.REFERENCE, text, referenceBuffer.map { quad(it) },
                    currentSectionId, nextOrder, lineMap(referenceBuffer),
                    inlineMath = InlineMathRules.spans(referenceBuffer, joiner.join(referenceBuffer)),
                ),
            )
            nextOrder += 1
            referenceBuffer = ArrayList()
        }

        fun flushEquation() {
            if (equationBuffer.isEmpty()) return
            val id = takeBlockId()
            // Quads and line map follow the text's order, so lineMap[i] still describes quads[i].
            val ordered = equationOrder(equationBuffer)
            blocks.add(
                Block(
                    id, BlockKind.EQUATION, equationText(equationBuffer),
                    ordered.map { clippedEquationQuad(it) },
                    currentSectionId, nextOrder, lineMap(ordered, shippedRecords = false),
                ),
            )
            nextOrder += 1
            equationBuffer = ArrayList()
        }

        for ((index, line) in lines.withIndex()) {
            val role = roles[index]

            // A line that continues an open caption joins it, unless it is a
            // heading, header/footer or equation, or a pseudo-code line under an
            // algorithm caption.
            if (captionBuffer.isNotEmpty() &&
                role != LineRole.HEADING && role != LineRole.HEADER_FOOTER && role != LineRole.EQUATION &&
                !(CaptionLabel.fromCaptionText(captionBuffer[0].text) == CaptionLabel.ALGORITHM &&
                    isPseudoCodeLine(line.text)) &&
                canMerge(line, captionBuffer.lastOrNull())
            ) {
                // Checked before the reference-section rule, so a caption inside the references
                // still absorbs its continuation lines. Under an algorithm caption, pseudo-code
                // lines break off and are handled by their own role.
                captionBuffer.add(line)
                continue
            }

            // After a references heading, everything except headers/footers and
            // captions becomes reference entries.
            if (isInReferenceSection && role != LineRole.HEADER_FOOTER && role != LineRole.CAPTION) {
                // Headings are not excluded here, so once a references heading is seen every later
                // non-caption, non-header/footer line becomes a reference entry and the flag is
                // never cleared for the rest of the document. The reference buffer is not flushed
                // first because it is the buffer being extended.
                flushParagraph(); flushHeading(); flushCaption(); flushEquation()
                if (canMerge(line, referenceBuffer.lastOrNull())) referenceBuffer.add(line)
                else { flushReference(); referenceBuffer = arrayListOf(line) }
                continue
            }

            when (role) {
                LineRole.HEADER_FOOTER -> {
                    flushParagraph(); flushHeading(); flushCaption(); flushReference(); flushEquation()
                    blocks.add(
                        Block(
                            takeBlockId(), BlockKind.HEADER_FOOTER, line.text, listOf(quad(line)),
                            null, nextOrder, lineMap(listOf(line)),
                        ),
                    )
                    nextOrder += 1
                }
                LineRole.HEADING -> {
                    flushParagraph(); flushCaption(); flushEquation()
                    // A numbered heading always starts a new heading block.
                    if (canMerge(line, headingBuffer.lastOrNull()) &&
                        numberedHeadingDepth(line.text) == null
                    ) {
                        headingBuffer.add(line)
                    } else {
                        flushHeading()
                        headingBuffer = arrayListOf(line)
                        // Only a line that opens a new heading block is tested, so a references
                        // title merged into a previous heading line does not switch modes. The
                        // heading itself stays a heading block.
                        if (isReferencesHeading(line.text)) isInReferenceSection = true
                    }
                }
                LineRole.CAPTION -> {
                    flushParagraph(); flushHeading(); flushReference(); flushEquation()
                    if (canMerge(line, captionBuffer.lastOrNull())) captionBuffer.add(line)
                    else { flushCaption(); captionBuffer = arrayListOf(line) }
                }
                LineRole.EQUATION -> {
                    flushParagraph(); flushHeading(); flushCaption(); flushReference()
                    val last = equationBuffer.lastOrNull()
                    // A clustered line joins only the same cluster id. An unclustered line joins
                    // only an unclustered predecessor within canMerge distance. A cluster is
                    // therefore never fused with a neighbouring loose equation line.
                    val joinsCluster = line.equationCluster != null &&
                        line.equationCluster == last?.equationCluster
                    val joinsLoose = line.equationCluster == null &&
                        last?.equationCluster == null && canMerge(line, last)
                    if (!joinsCluster && !joinsLoose) {
                        flushEquation()
                        equationBuffer = arrayListOf(line)
                    } else {
                        equationBuffer.add(line)
                    }
                }
                LineRole.PARAGRAPH -> {
                    flushHeading(); flushCaption(); flushEquation()
                    if (canMerge(line, paragraphBuffer.lastOrNull())) {
                        paragraphBuffer.add(line)
                    } else {
                        flushParagraph()
                        // The PARAGRAPH branch has already flushed any open heading, so this picks
                        // up the heading just emitted.
                        paragraphSectionId = currentSectionId
                        paragraphBuffer = arrayListOf(line)
                    }
                }
            }
        }

        flushHeading(); flushCaption(); flushReference(); flushEquation(); flushParagraph()

        // No long paragraph appeared: the leading headings count only when there
        // is at most one of them.
        if (!hasEmittedParagraph && leadingHeadingEntries.size <= Tuning.MAX_LEADING_HEADINGS_BEFORE_FIRST_PARAGRAPH) {
            headingEntries.addAll(leadingHeadingEntries)
        }

        // With fewer than two outline entries the outline is empty; the blocks are unaffected.
        if (headingEntries.size < Tuning.MIN_HEADING_COUNT_FOR_OUTLINE) {
            return blocks to emptyList()
        }

        // Unnumbered headings take their level from the rank of their font size.
        val sizes = headingEntries.filter { it.numberedLevel == null }.map { it.fontSize }.toSet()
        val sizeLevels = levelsBySize(sizes)
        val flat = headingEntries.map { entry ->
            (entry.numberedLevel ?: sizeLevels[entry.fontSize] ?: 0) to entry.node
        }
        return blocks to nest(flat)
    }

    /**
     * Lines on different pages never merge, and a dot-leader TOC line never merges with anything,
     * so each TOC row is its own block. gap = previous.bottom - line.top is positive when the line
     * starts below the previous one. Example: two 10pt lines give distance 9, and they merge for
     * gaps from -22.5 to 18.
     */
    private fun canMerge(line: Line, previous: Line?): Boolean {
        if (previous == null || previous.pageIndex != line.pageIndex) return false
        if (isTOCLeaderLine(line.text) || isTOCLeaderLine(previous.text)) return false
        val sameFont = abs(previous.fontSize - line.fontSize) < 0.5f
        // A size that also occurs inside the other line (superscripts, scripts)
        // does not count as a size boundary.
        val scriptJoin = previous.significantSizes.contains(line.fontSize) ||
            line.significantSizes.contains(previous.fontSize)
        // Inline-tail lines never change the font/size verdict.
        if (!sameFont && !scriptJoin && !line.isInlineTail && !previous.isInlineTail) return false
        val gap = previous.bottom - line.top
        val distance = max(previous.fontSize, line.fontSize) * 0.9f
        // With an inline tail on either side only the upper gap limit applies.
        if (line.isInlineTail || previous.isInlineTail) return gap <= distance * 2
        // For a size change from 10 to 12, distance is 10.8, so the upper gap limit drops to 12.96
        // instead of 21.6.
        if (sameFont) return gap >= -distance * 2.5f && gap <= distance * 2
        // Size transition: a tighter upper gap limit.
        return gap >= -distance * 2.5f && gap <= distance * 1.2f
    }

    // endregion

    // region Geometry helpers

    private fun quad(line: Line) = Quad(line.pageIndex + 1, line.left, line.top, line.right, line.bottom)

    /** Caps an equation line's quad to three font sizes around its center. */
    private fun clippedEquationQuad(line: Line): Quad {
        // Example: a 10pt line 50 tall centered at y 400 is clipped to top 415 and bottom 385.
        val cap = line.fontSize * 3f
        if (line.top - line.bottom <= cap) return quad(line)
        val centerY = line.centerY
        return Quad(line.pageIndex + 1, line.left, centerY + cap / 2, line.right, centerY - cap / 2)
    }

    /** Equation block text: fragments ordered left to right (top-down within
     *  one x position), with the equation-number label moved to the end. */
    private fun equationText(fragments: List<Line>): String =
        equationOrder(fragments).joinToString(" ") { it.text }.replace("  ", " ")

    /** Fragments in the order their texts appear in the equation block text. */
    private fun equationOrder(fragments: List<Line>): List<Line> {
        val working = fragments.toMutableList()
        val label = working.indexOfLast { EQUATION_NUMBER.containsMatchIn(it.text) }
            .takeIf { it >= 0 }?.let { working.removeAt(it) }
        // Fragments form columns whose neighbouring lefts lie within 2pt; columns sort left to
        // right and, within a column, the higher fragment comes first.
        working.sortBy { it.left }
        var column = 0
        val keyed = working.mapIndexed { i, line ->
            if (i > 0 && line.left - working[i - 1].left > 2f) column++
            column to line
        }
        working.clear()
        keyed.sortedWith(compareBy<Pair<Int, Line>> { it.first }.thenByDescending { it.second.top })
            .mapTo(working) { it.second }
        // The last fragment with an equation number is moved to the end.
        return if (label == null) working else working + label
    }

    // endregion

    // region Outline

    private class HeadingEntry(val fontSize: Float, val numberedLevel: Int?, val node: OutlineNode)

    private fun levelsBySize(sizes: Set<Float>): Map<Float, Int> =
        sizes.sortedDescending().withIndex()
            .associate { (index, size) -> size to min(index, Tuning.MAX_HEADING_LEVELS - 1) }

    /** Stack nesting of outline nodes by their level. */
    private fun nest(flat: List<Pair<Int, OutlineNode>>): List<OutlineNode> {
        // Stack nesting. Before adding a node, close(level) pops open nodes until only `level`
        // remain, so the node becomes a child of the open node at depth level-1. Example: levels
        // 0,1,1,0 give two roots, the first with two children. Siblings attach in input order.
        val roots = ArrayList<OutlineNode>()
        val active = ArrayList<OutlineNode>()
        fun close(downTo: Int) {
            while (active.size > downTo) {
                val finished = active.removeAt(active.size - 1)
                if (active.isEmpty()) roots.add(finished) else active.last().children.add(finished)
            }
        }
        for ((level, node) in flat) {
            // A level deeper than the open stack attaches to the innermost open node, and
            // node.level keeps the computed value, not the stack depth.
            close(level)
            node.level = level
            active.add(node)
        }
        close(0)
        return roots
    }

    // endregion

    // region Columns and equations

    /**
     * Reorder a page's lines so two-column pages read column by column: the
     * widest gap between the narrow lines' horizontal centers marks the gutter.
     * Wide lines stay anchored at their vertical position. Single-column and
     * ambiguous pages return untouched.
     */
    fun reorderForColumns(lines: List<Line>): List<Line> {
        // Needs at least 6 lines and positive content width. Example with width 500: a line is
        // wide at 310 or more, and voters measure from 150 up to below 310. At least 6 voters are
        // needed, making up at least 60% of voters plus wide lines.
        if (lines.size < Tuning.MIN_LINES_FOR_COLUMN_DETECTION) return lines
        val left = lines.minOf { it.left }
        val right = lines.maxOf { it.right }
        val width = right - left
        if (width <= 0f) return lines

        fun isWide(line: Line): Boolean = line.width >= width * Tuning.WIDE_LINE_WIDTH_RATIO

        val narrow = lines.filter { !isWide(it) && it.width >= width * Tuning.COLUMN_VOTER_WIDTH_RATIO }
        if (narrow.size < Tuning.MIN_NARROW_LINES_FOR_COLUMN_DETECTION) return lines
        val wide = lines.count { isWide(it) }
        if (narrow.size < (narrow.size + wide) * Tuning.MIN_COLUMN_LINE_SHARE) return lines

        val split = columnSplitX(narrow, lines, left, width) ?: return lines

        // Sorted top-down, since a larger top is higher. Each wide line flushes the narrow lines
        // above it, so narrow lines never move across a wide line. Lines too narrow to vote are
        // still split by centerX.
        val sorted = lines.sortedByDescending { it.top }
        val rtlDominant = isRTLDominant(lines)
        val result = ArrayList<Line>(lines.size)
        var segment = ArrayList<Line>()

        // Emits the pending narrow lines column by column, each column top-down.
        fun flushSegment() {
            if (segment.isEmpty()) return
            // Right-to-left dominant pages emit the right column first.
            val leftColumn = segment.filter { it.centerX < split }.sortedByDescending { it.top }
            val rightColumn = segment.filter { it.centerX >= split }.sortedByDescending { it.top }
            result.addAll(if (rtlDominant) rightColumn else leftColumn)
            result.addAll(if (rtlDominant) leftColumn else rightColumn)
            segment = ArrayList()
        }

        for (line in sorted) {
            if (isWide(line)) {
                flushSegment()
                result.add(line)
            } else {
                segment.add(line)
            }
        }
        flushSegment()
        return result
    }

    /** Column-split x for a page's narrow lines, or null when only one column.
     * The widest gap between adjacent line centers inside the central band is
     * the gutter candidate; the split then slides to the x with the fewest
     * crossing lines within the band, ties resolving toward the gap middle. */
    private fun columnSplitX(narrowLines: List<Line>, allLines: List<Line>, left: Float, width: Float): Float? {
        val centers = narrowLines.map { it.centerX }.sorted()
        if (centers.size < 2) return null

        // Example: left 50 and width 500 give a band of [150, 450]. A gutter gap between sorted
        // centers must have its middle in that band and be at least 30 wide.
        val bandLo = left + width * Tuning.COLUMN_CENTRAL_BAND_RATIO
        val bandHi = left + width * (1 - Tuning.COLUMN_CENTRAL_BAND_RATIO)
        var bestGap = 0f
        var bestGapMid: Float? = null
        for (i in 1 until centers.size) {
            val lo = centers[i - 1]
            val hi = centers[i]
            val gapMid = (lo + hi) / 2
            // Outer 20% on either side is margin, not a gutter.
            if (gapMid < bandLo || gapMid > bandHi) continue
            if (hi - lo > bestGap) {
                bestGap = hi - lo
                bestGapMid = gapMid
            }
        }
        val gapMid = bestGapMid ?: return null
        if (bestGap < width * Tuning.MIN_COLUMN_GUTTER_RATIO) return null

        // A line crosses x when x lies strictly inside it.
        fun crossing(x: Float) = narrowLines.count { it.left < x && it.right > x }
        var splitX = gapMid
        var bestCrossing = crossing(gapMid)
        // Scans the band in 2pt steps. It replaces the gap middle only with strictly fewer
        // crossings, or equal crossings nearer the gap middle.
        var xx = bandLo
        while (xx <= bandHi) {
            val c = crossing(xx)
            if (c < bestCrossing || (c == bestCrossing && abs(xx - gapMid) < abs(splitX - gapMid))) {
                bestCrossing = c
                splitX = xx
            }
            xx += 2f
        }

        val leftCount = narrowLines.count { it.centerX < splitX }
        val rightCount = narrowLines.size - leftCount
        // Logged before the final checks, so rejected splits are reported too.
        debugLog?.let {
            val pageNumber = allLines[0].pageIndex + 1
            it("split p$pageNumber: x=${splitX.toInt()} mid=${gapMid.toInt()} left=$leftCount right=$rightCount crossing=$bestCrossing/${narrowLines.size}")
        }
        // Each side needs at least 3 voters, and at most 30% of voters may cross the split.
        if (leftCount < Tuning.MIN_COLUMN_LINE_COUNT || rightCount < Tuning.MIN_COLUMN_LINE_COUNT) return null
        if (bestCrossing > narrowLines.size * Tuning.MAX_GUTTER_CROSSING_RATIO) return null
        return splitX
    }

    /**
     * Marks indented math fragments of one page as equation clusters, sets each
     * line's column indent and flags inline tails.
     */
    fun assignEquationClusters(lines: List<Line>, bodySize: Float, counter: Counter) {
        // Pages with fewer than 3 lines or content no wider than 100 are left without indents,
        // tails or clusters.
        if (lines.size < 3) return
        val margin = 0.06f * lines[0].pageHeight
        val pageLeft = lines.minOf { it.left }
        val pageRight = lines.maxOf { it.right }
        val contentWidth = pageRight - pageLeft
        if (contentWidth <= 100f) return

        // Column left edges: left positions (3pt buckets) shared by at least three wide lines.
        val edgeVotes = HashMap<Int, Int>()
        for (line in lines) {
            if (line.width >= contentWidth * 0.3f) {
                edgeVotes.merge(Math.round(line.left / 3f), 1, Int::plus)
            }
        }
        val edges = ArrayList<Float>()
        for (candidate in edgeVotes.filter { it.value >= 3 }.keys.map { it * 3f }.sorted()) {
            val last = edges.lastOrNull()
            if (last != null && candidate - last < contentWidth * 0.3f) continue
            edges.add(candidate)
        }
        if (edges.isEmpty()) return

        // The rightmost edge at or left of line.left + 3. Lines left of every edge fall back to
        // the first edge.
        fun columnEdge(line: Line): Float = edges.lastOrNull { it <= line.left + 3f } ?: edges[0]

        // The column ends 12 before the next edge lying more than 20 to the right, otherwise at
        // the page's right. Example: edges 72 and 312 make the first column end at 300.
        fun columnRight(edge: Float): Float = edges.firstOrNull { it > edge + 20f }?.let { it - 12f } ?: pageRight

        val byColumn = lines.indices.groupBy { columnEdge(lines[it]) }
        for ((edge, indices) in byColumn) {
            val colRight = columnRight(edge)
            val colWidth = colRight - edge
            // Narrow columns are skipped whole, so their lines keep columnIndent 0 and are never
            // tails or cluster members.
            if (colWidth <= 60f) continue
            for (index in indices) {
                lines[index].columnIndent = lines[index].left - edge
            }
            // Body lines start within 1.5 body sizes of the edge and span at least half the
            // column.
            val bodyLines = indices.map { lines[it] }
                .filter { it.left - edge < bodySize * 1.5f && it.width >= colWidth * 0.5f }
            val proseIndices = indices.filter { proseWordCount(lines[it].text) >= 2 }
            // Short unindented lines made of math symbols that may belong to a cluster's row.
            val edgeStarts = indices.filter { index ->
                val line = lines[index]
                // Lines ending in , . : or ; are treated as prose and never join a cluster row.
                val last = line.text.lastOrNull() ?: return@filter false
                if (last in ",.:;") {
                    false
                } else if (line.left - edge < bodySize * 1.5f && line.width < colWidth * 0.5f &&
                    !CaptionLabel.isCaption(line.text) && numberedHeadingDepth(line.text) == null
                ) {
                    val symbols = line.text.count { it in MATH_SYMBOLS }
                    when (proseWordCount(line.text)) {
                        0 -> symbols >= 1
                        1 -> symbols >= 3
                        else -> false
                    }
                } else {
                    false
                }
            }

            // Only called for indented lines, which bodyLines exclude, so a line cannot match
            // itself there. The band reaches 1.3 font sizes above a body line's top and 0.8 below
            // its bottom.
            fun isInlineTail(index: Int): Boolean {
                val line = lines[index]
                if (bodyLines.any { body ->
                        line.centerY <= body.top && line.centerY >= body.top - body.fontSize * 1.3f ||
                            line.centerY >= body.bottom && line.centerY <= body.bottom + body.fontSize * 0.8f
                    }
                ) {
                    return true
                }
                return proseIndices.any { prose ->
                    prose != index && line.left > lines[prose].left &&
                        line.centerY <= lines[prose].top && line.centerY >= lines[prose].bottom
                }
            }

            for (index in indices) {
                if (lines[index].columnIndent >= bodySize * 1.5f) {
                    lines[index].isInlineTail = isInlineTail(index)
                }
            }

            // A fragment lies inside the 6% margins and is indented at least 1.5 body sizes. It is
            // at most 90% of the column width, not a caption or numbered heading, and has at most
            // 3 prose words.
            fun isFragment(line: Line): Boolean {
                if (!(line.top < line.pageHeight - margin && line.bottom > margin)) return false
                if (line.left - edge < bodySize * 1.5f) return false
                if (line.width > colWidth * 0.9f) return false
                if (CaptionLabel.isCaption(line.text) || numberedHeadingDepth(line.text) != null) return false
                return proseWordCount(line.text) <= 3
            }

            fun commit(members: List<Int>) {
                if (members.isEmpty()) return
                if (!clusterQualifies(members.map { lines[it] }, colRight, colWidth)) return
                // The counter advances only for clusters that qualify. One Counter is shared
                // across pages so cluster ids stay unique document-wide; the equation branch of
                // block building only compares ids of adjacent lines.
                counter.value = counter.value + 1
                val id = counter.value
                for (index in members) {
                    lines[index].equationCluster = id
                }
                val main = members.maxByOrNull { lines[it].width } ?: return
                val rowY = lines[main].centerY
                // Short unindented symbol lines on the row of the widest member, within 1.2 of
                // their own font size, join the cluster unless already in another one.
                for (index in edgeStarts) {
                    if (lines[index].equationCluster == null &&
                        abs(lines[index].centerY - rowY) <= lines[index].fontSize * 1.2f
                    ) {
                        lines[index].equationCluster = id
                    }
                }
                val clusterLeft = members.minOf { lines[it].left }
                val band = lines[main].fontSize * 1.5f
                // A math-only inline tail on the cluster row, within 1.5 font sizes and not left
                // of the cluster, is pulled into the cluster and stops being a tail.
                for (index in indices) {
                    val tail = lines[index]
                    if (tail.isInlineTail && tail.equationCluster == null && tail.left >= clusterLeft &&
                        abs(tail.centerY - rowY) <= band && proseWordCount(tail.text) == 0
                    ) {
                        tail.equationCluster = id
                        tail.isInlineTail = false
                    }
                }
            }

            var cluster = ArrayList<Int>()
            var clusterBottom = Float.POSITIVE_INFINITY

            // Commits the open cluster; with several equation numbers it is split
            // by the nearest number first.
            fun closeCluster() {
                val current = cluster
                cluster = ArrayList()
                clusterBottom = Float.POSITIVE_INFINITY
                if (current.isEmpty()) return
                // A label is a fragment ending in an equation number that sits within 12% of the
                // column width from the column's right edge. With two or more labels, each member
                // goes to the label nearest in y. minByOrNull returns the first minimum, so ties
                // go to the earlier label. Each group must then qualify on its own.
                val labels = current.filter { index ->
                    val frag = lines[index]
                    frag.right >= colRight - colWidth * 0.12f && EQUATION_NUMBER.containsMatchIn(frag.text)
                }
                if (labels.size < 2) {
                    commit(current)
                    return
                }
                val groups = List(labels.size) { ArrayList<Int>() }
                for (index in current) {
                    val y = lines[index].centerY
                    val nearest = labels.indices.minByOrNull { abs(lines[labels[it]].centerY - y) } ?: 0
                    groups[nearest].add(index)
                }
                for (group in groups) {
                    commit(group)
                }
            }

            // Scans top-down. A fragment whose top lies more than 2.2 body sizes below the
            // cluster's lowest bottom starts a new cluster, e.g. more than 22 with bodySize 10. A
            // non-fragment line closes the cluster only once its center is below that bottom, so
            // text beside a cluster does not split it.
            val ordered = indices.sortedByDescending { lines[it].top }
            for (index in ordered) {
                val line = lines[index]
                if (isFragment(line) && !line.isInlineTail) {
                    if (cluster.isNotEmpty() && line.top < clusterBottom - bodySize * 2.2f) {
                        closeCluster()
                    }
                    cluster.add(index)
                    clusterBottom = min(clusterBottom, line.bottom)
                    continue
                }
                if (cluster.isNotEmpty() && line.centerY < clusterBottom) {
                    closeCluster()
                }
            }
            closeCluster()
        }
    }

    /** Moves all lines of an equation cluster to the position of its first line. */
    fun groupEquationClusters(lines: List<Line>): List<Line> {
        // Order is otherwise kept. Members stay in input order and the whole cluster is emitted
        // where its first member appears.
        if (lines.none { it.equationCluster != null }) return lines
        val members = HashMap<Int, MutableList<Line>>()
        for (line in lines) {
            line.equationCluster?.let { members.getOrPut(it) { ArrayList() }.add(line) }
        }
        val emitted = HashSet<Int>()
        val result = ArrayList<Line>(lines.size)
        for (line in lines) {
            val id = line.equationCluster
            if (id == null) {
                result.add(line)
                continue
            }
            if (emitted.add(id)) {
                result.addAll(members[id] ?: emptyList())
            }
        }
        return result
    }

    /** Places each loose inline tail directly after the line it continues. */
    fun attachInlineTails(lines: List<Line>): List<Line> {
        // Runs before grouping clusters. Clustered lines cannot be tails but can own one.
        fun isLooseTail(line: Line): Boolean = line.isInlineTail && line.equationCluster == null

        if (lines.none { isLooseTail(it) }) return lines
        val ownerOf = HashMap<Int, Int>()
        for ((tailIndex, tail) in lines.withIndex()) {
            if (!isLooseTail(tail)) continue
            var best: Pair<Int, Float>? = null
            for ((index, owner) in lines.withIndex()) {
                // The owner's vertical span must contain the tail's center, the tail must start at
                // or right of the owner, and both must share a column edge (left minus indent)
                // within 1pt.
                if (index != tailIndex && !isLooseTail(owner) &&
                    tail.centerY <= owner.top && tail.centerY >= owner.bottom &&
                    tail.left >= owner.left &&
                    abs(tail.left - tail.columnIndent - (owner.left - owner.columnIndent)) < 1f
                ) {
                    val distance = owner.top - tail.top
                    // Of all owners, the one whose top is least above the tail's top wins. Its top
                    // may sit at most half a font size below the tail's, and the earlier line wins
                    // ties. Tails without an owner stay in place.
                    if (distance >= -tail.fontSize * 0.5f && (best == null || distance < best.second)) {
                        best = index to distance
                    }
                }
            }
            best?.let { ownerOf[tailIndex] = it.first }
        }
        val tailsByOwner = HashMap<Int, MutableList<Int>>()
        for ((tailIndex, ownerIndex) in ownerOf) {
            tailsByOwner.getOrPut(ownerIndex) { ArrayList() }.add(tailIndex)
        }
        val result = ArrayList<Line>(lines.size)
        for ((index, line) in lines.withIndex()) {
            if (ownerOf.containsKey(index)) continue
            result.add(line)
            // Tails follow their owner ordered by left, then by original index.
            tailsByOwner[index]?.let { attached ->
                result.addAll(attached.sortedWith(compareBy({ lines[it].left }, { it })).map { lines[it] })
            }
        }
        return result
    }

    /** Whether a group of fragments reads as a displayed equation. */
    private fun clusterQualifies(fragments: List<Line>, colRight: Float, colWidth: Float): Boolean {
        // Never empty: commit() returns on empty members before this runs.
        val merged = fragments.joinToString(" ") { it.text }
        if (isLabelRow(merged)) return false
        val numbered = fragments.any { frag ->
            frag.right >= colRight - colWidth * 0.12f && EQUATION_NUMBER.containsMatchIn(frag.text)
        }
        // A right-aligned equation number qualifies a cluster even with few glyphs.
        if (numbered) return true
        var symbols = 0
        var glyphs = 0
        for (ch in merged) {
            if (!ch.isWhitespace()) {
                glyphs++
                if (ch in MATH_SYMBOLS) symbols++
            }
        }
        if (glyphs < 6) return false
        val density = symbols.toFloat() / glyphs
        val mathFont = fragments.map { it.mathFontRatio }.sum() / fragments.size
        val hasRelation = merged.any { it in "=\u2264\u2265\u2260\u2248\u2261\u221d\u2192\u21d2\u2190" }
        // Reached only with at least 6 glyphs. An average math-font share of 0.5 qualifies on its
        // own, without the density, relation and prose tests.
        return density >= 0.12f && hasRelation && proseWordCount(merged) <= 1 || mathFont >= 0.5f
    }

    // endregion

    companion object {
        const val VERSION = 12

        /** One key per page-text character: page in the high half, index in the low; null for an unknown (-1) index. */
        fun charKey(pageIndex: Int, index: Int): Long? =
            if (index < 0) null else (pageIndex.toLong() shl 32) or index.toLong()

        /**
         * Up to five number parts, an optional dot, then a capital and two more letters. "2
         * Related Work" has depth 1 and "3.1. Setup" has depth 2.
         */
        private val NUMBERED_HEADING = Regex("^(\\d+(?:\\.\\d+){0,4})\\.?\\s+[A-Z][A-Za-z]{2,}")
        private val DAI_HEADING = Regex("^\u7b2c[0-9\uff10-\uff19\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341]{1,3}[\u7bc0\u8282\u7ae0\u90e8\u7de8\u7f16\u7bc7\u5377](?![\u3041-\u3093])")
        private val CJK_NUMBERED_HEADING = Regex("^([0-9\uff10-\uff19]{1,2}(?:[.\uff0e][0-9\uff10-\uff19]{1,2}){0,4})[.\uff0e]?[\\s\u3000]+(\\S)")
        private val RTL_NUMBERED_HEADING = Regex("^([0-9\u0660-\u0669\u06f0-\u06f9]{1,2}(?:[.][0-9\u0660-\u0669\u06f0-\u06f9]{1,2}){0,4})[.]?\\s+(\\S)")
        private val CJK_UNIT_CHARACTERS: Set<Char> = "\u5e74\u6708\u65e5\u6642\u5206\u79d2\u4ef6\u4eba\u5186\u6b73\u5272\u756a\u9801\u7248\u53f7\u56de\u540d\u793e\u6761\u9805\u671f\u6b21\u70b9\u500b\u53f0\u4e07\u5104\u5146\u4f4d\u30ab\u30f6\u3064\uff05%".toSet()
        private val CJK_COUNTER_PAIRS: List<String> = listOf(
            "\u30ab\u56fd", "\u30f6\u56fd", "\u304b\u56fd", "\u4e07\u4eba", "\u5104\u4eba", "\u4e07\u5186", "\u5104\u5186",
        )
        private val PSEUDO_CODE_LINE = Regex(
            "^(\\d+:\\s|(Require|Ensure|Input|Output|Data|Result|Initiali[sz]e|Initiali[sz]ation)\\b|(while|for|foreach|if|else|elif|repeat|until|return|function|procedure|end)\\b)|\u2190|:=",
            RegexOption.IGNORE_CASE,
        )
        private val REFERENCES_HEADING = Regex(
            "^(?:[0-9\uff10-\uff19\u0660-\u0669\u06f0-\u06f9]+(?:[.\uff0e][0-9\uff10-\uff19\u0660-\u0669\u06f0-\u06f9]+)*[.\uff0e]?[\\s\u3000]+|\u7b2c[0-9\uff10-\uff19\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341]{1,3}[\u7bc0\u8282\u7ae0][\\s\u3000]*)?(References|Bibliography|Works Cited|\u53c2\u8003\u6587\u732e|\u5f15\u7528\u6587\u732e|\u53c2\u8003\u30fb\u5f15\u7528\u6587\u732e|\u6587\u732e\u4e00\u89a7|\u53c3\u8003\u6587\u737b|\u53c2\u8003\u8d44\u6599|\u0627\u0644\u0645\u0631\u0627\u062c\u0639|\u0627\u0644\u0645\u0635\u0627\u062f\u0631|\u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0645\u0631\u0627\u062c\u0639|\u05d1\u05d9\u05d1\u05dc\u05d9\u05d5\u05d2\u05e8\u05e4\u05d9\u05d4|\u05de\u05e7\u05d5\u05e8\u05d5\u05ea|\u05e8\u05e9\u05d9\u05de\u05ea \u05de\u05e7\u05d5\u05e8\u05d5\u05ea)[\\s\u3000]*$",
            RegexOption.IGNORE_CASE,
        )
        private val TOC_LEADER = Regex("[.\uff0e\u2026\u30fb]{4,}[\\s\u3000]*[0-9\uff10-\uff19]*[\\s\u3000]*$")
        /**
         * Matches a trailing "(3)", "(12b)", "(2.4)" or "(A.1)".
         */
        val EQUATION_NUMBER = Regex("\\(\\s*(\\d+[a-z]?|\\d+\\.\\d+|[A-Z]\\.?\\d+)\\s*\\)\\s*$")
        val MATH_SYMBOLS: Set<Char> = "=+\u2212\u2013\u00d7\u00f7\u00b7\u2211\u220f\u222b\u221a\u2202\u2207\u2264\u2265\u2260\u2248\u2261\u221d\u2208\u2209\u2200\u2203\u221e\u2192\u2190\u2194\u21d2\u21d4\u2282\u2286\u2283\u2287\u222a\u2229\u2227\u2228\u00ac^_|{}[]/\\<>\u00b1\u2213\u2217\u2225\u27e8\u27e9\u230a\u230b\u2308\u2309\u00b2\u00b3\u2032\u2033\u03b1\u03b2\u03b3\u03b4\u03b5\u03b6\u03b7\u03b8\u03b9\u03ba\u03bb\u03bc\u03bd\u03be\u03c0\u03c1\u03c3\u03c4\u03c5\u03c6\u03c7\u03c8\u03c9\u0393\u0394\u0398\u039b\u039e\u03a0\u03a3\u03a6\u03a8\u03a9".toSet()
        private val LABEL_TOKEN = Regex("^[^\\s=]+=[^\\s=]+$")
        private val CJK_GOTHIC_MARKERS: List<String> = listOf(
            "gothic", "hiraginosans", "hirakaku", "yugo", "meiryo", "osaka",
            "shingo", "midashigo", "genshin", "sourcehansans", "notosanscjk", "udkakugo",
        )
        private val CJK_MINCHO_MARKERS: List<String> = listOf(
            "mincho", "hiramin", "ryumin", "kozmin", "yumin", "sourcehanserif", "notoserifcjk", "midashimin",
        )

        fun isCJK(code: Int): Boolean =
            code in 0x3000 until 0x3040 || code in 0x3040 until 0x30A0 || code in 0x30A0 until 0x3100 ||
                code in 0x31F0 until 0x3200 || code in 0x3400 until 0x4DC0 || code in 0x4E00 until 0xA000 ||
                code in 0xF900 until 0xFB00 || code in 0xFF00 until 0xFFF0

        fun containsCJK(text: String): Boolean = text.codePoints().anyMatch { isCJK(it) }

        fun isRTL(code: Int): Boolean =
            code in 0x0590 until 0x0600 || code in 0x0600 until 0x0700 || code in 0x0750 until 0x0780 ||
                code in 0x08A0 until 0x0900 || code in 0xFB1D until 0xFB50 || code in 0xFB50 until 0xFE00 ||
                code in 0xFE70 until 0xFF00

        fun containsRTL(text: String): Boolean = text.codePoints().anyMatch { isRTL(it) }

        /** True when right-to-left letters outnumber other letters. */
        fun isRTLDominant(lines: List<Line>): Boolean {
            var rtl = 0
            var ltr = 0
            for (line in lines) {
                line.text.codePoints().forEach { code ->
                    if (Character.isAlphabetic(code)) {
                        if (isRTL(code)) rtl++ else ltr++
                    }
                }
            }
            return rtl > ltr
        }

        /** CJK punctuation, including full-width forms other than digits and Latin letters. */
        fun isCJKPunctuation(code: Int): Boolean = when {
            // The ideographic space 0x3000 is not punctuation. Full-width digits and Latin letters
            // are also excluded.
            code in 0x3001 until 0x3040 -> true
            code in 0xFF01 until 0xFF66 ->
                code !in 0xFF10 until 0xFF1A && code !in 0xFF21 until 0xFF3B && code !in 0xFF41 until 0xFF5B
            else -> false
        }

        /** Separator between two joined texts: none between CJK characters or at CJK punctuation. */
        fun joinSeparator(previous: String, next: String): String {
            // Either side empty gives a single space. Otherwise there is no separator next to CJK
            // punctuation or between two CJK characters.
            if (previous.isEmpty() || next.isEmpty()) return " "
            val last = previous.codePointBefore(previous.length)
            val first = next.codePointAt(0)
            if (isCJKPunctuation(last) || isCJKPunctuation(first)) return ""
            return if (isCJK(last) && isCJK(first)) "" else " "
        }

        /** Whether the text after a number starts with a CJK counter or unit. */
        fun startsWithCJKCounter(tail: String): Boolean {
            val first = tail.firstOrNull() ?: return false
            if (CJK_COUNTER_PAIRS.any { tail.startsWith(it) }) return true
            if (first !in CJK_UNIT_CHARACTERS) return false
            // A unit character at the end of the text counts as a counter.
            val next = tail.getOrNull(1) ?: return true
            if (next.isWhitespace() || next.isDigit()) return true
            val code = next.code
            if (code in 0x3040 until 0x30A0) return true
            return isCJKPunctuation(code)
        }

        /** Depth (part count of the section number) of a numbered heading, or
         * null. Covers capital-initial Latin titles ("2 Related Work"), CJK
         * numbering ("1．英語", "第3章") and numbers before an RTL title. */
        fun numberedHeadingDepth(text: String): Int? {
            NUMBERED_HEADING.find(text)?.let { match ->
                return match.groupValues[1].split(".").size
            }
            if (containsCJK(text)) {
                if (DAI_HEADING.containsMatchIn(text)) return 1
                val match = CJK_NUMBERED_HEADING.find(text) ?: return null
                val follower = match.groups[2]?.range?.first ?: return null
                // A number followed by a counter or unit from CJK_UNIT_CHARACTERS or
                // CJK_COUNTER_PAIRS is a quantity, not a section number.
                if (startsWithCJKCounter(text.substring(follower))) return null
                return match.groupValues[1].split(Regex("[.\uff0e]")).size
            }
            if (containsRTL(text)) {
                val match = RTL_NUMBERED_HEADING.find(text) ?: return null
                val follower = match.groups[2]?.value?.codePointAt(0) ?: return null
                // The title must begin with a right-to-left character.
                if (!isRTL(follower)) return null
                return match.groupValues[1].split(".").size
            }
            return null
        }

        fun isPseudoCodeLine(text: String): Boolean = PSEUDO_CODE_LINE.containsMatchIn(text)

        fun isReferencesHeading(text: String): Boolean = REFERENCES_HEADING.containsMatchIn(text)

        fun isTOCLeaderLine(text: String): Boolean = TOC_LEADER.containsMatchIn(text)

        /** Three or more tokens, each of the form key=value. */
        fun isLabelRow(text: String): Boolean {
            // "a=1 b=2 c=3" is a label row; fewer than three tokens never is.
            val tokens = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (tokens.size < 3) return false
            return tokens.all { LABEL_TOKEN.containsMatchIn(it) }
        }

        /** Latin words of four or more letters, RTL words of three or more
         *  letters, plus one word per two CJK letters. */
        fun proseWordCount(text: String): Int {
            val tokenWords = text.split(Regex("\\s+")).count { token ->
                when {
                    token.isEmpty() -> false
                    // Only pure ASCII tokens of 4 or more letters count, so "the" and "cost," do
                    // not. Five CJK letters add 2.
                    token.length >= 4 && token.all { it in 'a'..'z' || it in 'A'..'Z' } -> true
                    else -> {
                        val codes = token.codePoints().toArray()
                        codes.size >= 3 && codes.all { isRTL(it) && Character.isAlphabetic(it) }
                    }
                }
            }
            var cjkLetters = 0
            text.codePoints().forEach {
                if (isCJK(it) && Character.isAlphabetic(it)) cjkLetters++
            }
            return tokenWords + cjkLetters / 2
        }

        fun isDisplayEquation(line: Line): Boolean {
            val text = line.text
            // columnIndent comes from assignEquationClusters and is 0 on pages it skipped.
            if (text.length > 240 || line.isInlineTail || isLabelRow(text)) return false
            val hasNumber = EQUATION_NUMBER.containsMatchIn(text)
            var symbolCount = 0
            var glyphCount = 0
            for (ch in text) {
                if (!ch.isWhitespace()) {
                    glyphCount++
                    if (ch in MATH_SYMBOLS) symbolCount++
                }
            }
            if (glyphCount == 0) return false
            val symbolDensity = symbolCount.toFloat() / glyphCount
            val tokens = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
            val proseWords = proseWordCount(text)
            val math = line.mathFontRatio
            // A trailing equation number relaxes the tests: any of math font 0.2, symbol density
            // 0.08, or at most one prose word in at most 8 tokens.
            if (hasNumber) {
                return math >= 0.2f || symbolDensity >= 0.08f || proseWords <= 1 && tokens.size <= 8
            }
            if (math >= 0.5f && proseWords <= 2) return true
            val hasRelation = text.any { it in "=\u2264\u2265\u2260\u2248\u2261\u221d\u2192\u21d2" }
            // An unnumbered line with little math font needs an indent of 12 or more, 6 glyphs,
            // 25% symbols, no prose words, and a relation sign.
            return line.columnIndent >= 12f && glyphCount >= 6 && symbolDensity >= 0.25f && proseWords == 0 &&
                hasRelation
        }

        private fun fontKey(fontName: String): String = fontName.lowercase().replace(" ", "")

        private fun looksCJKGothic(fontName: String): Boolean {
            val name = fontKey(fontName)
            return CJK_GOTHIC_MARKERS.any { name.contains(it) }
        }

        private fun looksCJKMincho(fontName: String): Boolean {
            val name = fontKey(fontName)
            return CJK_MINCHO_MARKERS.any { name.contains(it) }
        }

        private fun startsWithCJKFloatLabel(text: String): Boolean {
            val first = text.firstOrNull() ?: return false
            return first in "\u56f3\u8868\u5199\u771f"
        }

        /** Drops text before a caption label inside the line, shifting its char index and math runs. */
        fun trimStrayCaptionPrefix(line: Line): Line {
            // Mutates the given line and returns the same instance. An unknown index (-1) stays
            // -1.
            val labelStart = CaptionLabel.strayCaptionPrefixEnd(line.text) ?: return line
            if (labelStart <= 0) return line
            line.text = line.text.substring(labelStart)
            if (line.startCharIndex >= 0) {
                line.startCharIndex = line.startCharIndex + labelStart
            }
            // Math runs starting before the label are dropped; the rest shift back, e.g. offset 10
            // becomes 4 when labelStart is 6.
            line.mathRuns = line.mathRuns.mapNotNull { run ->
                if (run.textOffset < labelStart) null else run.copy(textOffset = run.textOffset - labelStart)
            }
            return line
        }
    }
}

/** The key with the largest value, ties going to the larger key; null for an empty map. */
fun <K : Comparable<K>> Map<K, Int>.keyWithLargestValue(): K? = this.maxWithOrNull(compareBy({ it.value }, { it.key }))?.key

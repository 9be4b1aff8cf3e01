package com.bradania.zotero.reading

import kotlin.math.max
import com.bradania.mendeley.reading.CaptionLabel
import com.bradania.mendeley.reading.LineJoinBasis
import com.bradania.mendeley.reading.keyWithLargestValue
import com.bradania.mendeley.reading.DocumentStructureEstimator as SharedEstimator
import com.bradania.zotero.core.CoreArtifact
import com.bradania.zotero.core.CoreEmbeddedStructure
import com.bradania.zotero.core.CoreLines
import com.bradania.zotero.pdf.ReadingLine
import com.bradania.zotero.reading.citation.CitationMention

/**
 * Builds a best-effort structure tree — semantic blocks plus a bookmark-style
 * outline — from classified text lines.
 *
 * The estimator works on plain [Line] values and holds no reference to a PDF
 * engine. Page height is supplied per line, so the detector can be exercised
 * without PDF bytes. The geometry rules run in the core, over a [LineRules]
 * snapshot of the lines.
 */
class DocumentStructureEstimator internal constructor(
    /** Join engine for block text. Defaults to a [LineJoiner] with an empty vocabulary. */
    internal val joiner: LineJoiner = LineJoiner(HyphenVocabulary.EMPTY),
    /**
     * Optional debug hook receiving column-detection decisions. Never called
     * unless the caller opts in; it does not affect output.
     */
    internal val debugLog: ((String) -> Unit)? = null,
) {
    /** The core rules over the lines being classified; open only while [estimate] runs. */
    internal lateinit var lineRules: LineRules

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
        /** Width of the enclosing column; 0 when unknown. */
        var columnWidth: Float = 0f
        /** Indented line that sits beside a body line and continues it. */
        var isInlineTail: Boolean = false
        /** Core display verdicts: the stacked row, the owner row and the verbatim run the line belongs to. */
        var stackedRow: Int? = null
        var ownerRow: Int? = null
        var verbatimRun: Long? = null
        /** How far the line reaches into the page's margin bands; null when it does not. */
        var bandReach: BandReach? = null
        /** The line's row in the settled core line table; -1 when it has none. */
        var tableRow: Int = -1
        var mathRuns: List<InlineMathRules.Run> = emptyList()
        var scriptRuns: List<InlineScriptRules.Run> = emptyList()
        /** Baseline y of the line; null when unknown. */
        var baseline: Float? = null
        /** Text offsets with no PDF index of their own, and offsets where PDF indices were skipped. */
        var pdfInserted: List<Int> = emptyList()
        var pdfOmitted: List<Int> = emptyList()
        var labelFace: FaceClass = FaceClass.UNKNOWN
        var endFace: FaceClass = FaceClass.UNKNOWN
        var faceRuns: List<FaceRun> = emptyList()
        var artifact: CoreArtifact.Kind? = null
        /** The line is set sideways on the page. */
        var sideways: Boolean = false
        /** Per-character geometry of [text], when the core gave it. */
        var units: LineUnits? = null
        var styleRole: StyleRole? = null
        /** A named destination marks this line as opening a reference entry. */
        var startsEntry: Boolean = false
        /** Heading depth a section anchor gave the line, and whether the anchor made it a heading. */
        var anchorDepth: Int? = null
        var anchorPromoted: Boolean = false
        val width: Float get() = right - left
        val centerX: Float get() = (left + right) / 2
        val centerY: Float get() = (top + bottom) / 2

        /** The PDF index of a text offset in this line. */
        fun pdfIndex(offset: Int): Int = LinePdfMap.startIndex(startCharIndex, offset, pdfInserted, pdfOmitted)

        companion object {
            /** An estimator line from one scanned line of page [pageIndex]; [units] come from the core line table. */
            fun fromScan(line: ReadingLine, pageIndex: Int, pageHeight: Float, units: LineUnits?): Line {
                // Font sizes are rounded to the nearest half point before anything reads them.
                val size = line.estimatorFontSize
                return Line(
                    pageIndex, pageHeight, line.text,
                    line.rect.left, line.rect.top, line.rect.right, line.rect.bottom, size, line.isBold,
                    line.fontName, line.startCharIndex,
                    mathFontRatio = line.mathFontRatio, significantSizes = line.significantSizes,
                    joinsNext = line.joinsNext,
                ).also { made ->
                    // Math-run quads are built with one-based page numbers and clipped using the
                    // rounded font size.
                    made.mathRuns = line.mathRuns.map { run ->
                        InlineMathRules.Run(
                            run.textOffset, run.length,
                            InlineMathRules.clippedInlineQuad(
                                Quad(pageIndex + 1, run.left, run.top, run.right, run.bottom), size,
                            ),
                        )
                    }
                    made.scriptRuns = line.scriptRuns
                    made.baseline = line.baseline
                    made.pdfInserted = line.pdfInserted
                    made.pdfOmitted = line.pdfOmitted
                    made.labelFace = line.labelFace
                    made.endFace = line.endFace
                    made.faceRuns = line.faceRuns
                    made.artifact = line.artifact
                    made.sideways = line.turned
                    made.units = units
                }
            }
        }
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
    data class BlockLine(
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
        /** Offsets of text units with no PDF index, and offsets where PDF indices were skipped. */
        val insertedSpaces: List<Int>? = null,
        val omittedCharacters: List<Int>? = null,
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
        val scripts: List<InlineScriptRules.BlockRun>? = null,
    ) {
        /** Outline level of a heading, once the outline is resolved. */
        var headingLevel: Int? = null
        /** A reference block that continues the entry before it. */
        var continuesEntry: Boolean? = null

        /** This block under another [id] or with other [text]; everything else is kept. */
        fun copying(id: String = this.id, text: String? = this.text): Block =
            Block(id, kind, text, quads, sectionId, readingOrder, lineMap, captionBlockId, inlineMath, scripts).also {
                it.headingLevel = headingLevel
                it.continuesEntry = continuesEntry
            }
    }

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

    /** A recognized caption, reference or footnote mention in body prose — becomes a link overlay. */
    class Mention(
        val pageIndex: Int,
        val start: Int,
        val length: Int,
        val label: String,
        val targetBlockId: String,
        val kind: CitationMention.Kind = CitationMention.Kind.CAPTION,
    )

    class Result(
        val blocks: List<Block>,
        val outline: List<OutlineNode>,
        /** Caption references found in body lines. */
        val mentions: List<Mention>,
        /** Dominant body font size. */
        val bodySize: Float,
        val profile: DocumentProfile? = null,
        /** Citation links resolved to their reference entries. */
        val linkedMarkers: List<LinkedMarker> = emptyList(),
    )

    /** Tuned thresholds. */
    object Tuning {
        const val MAX_PAGES_SCANNED: Int = 500
        const val HEADING_SIZE_RATIO: Float = 1.15f
        const val HEADING_MAX_LENGTH: Int = 140

        /** Lowercase particles that may open an author name in a reference entry. */
        val NAME_PARTICLES: Set<String> = setOf(
            "van", "von", "der", "den", "de", "del", "della", "di", "da", "du", "la", "le", "dos", "das", "ter", "ten", "al", "el", "bin", "ibn",
        )
    }

    // region Page-level API

    /**
     * Classify and structure one document: one input element per page, in page order. Null when
     * no text. [embedded] supplies named destinations and cite links; [settled] is the core line
     * table the lines were settled against.
     */
    fun estimate(
        pages: List<List<Line>>,
        facts: ProfileFacts = ProfileFacts(),
        embedded: CoreEmbeddedStructure? = null,
        settled: CoreLines? = null,
    ): Result? {
        val kept = removeOverlaidDuplicateLines(pages.take(Tuning.MAX_PAGES_SCANNED))
        val all = kept.flatten()
        if (all.isEmpty()) return null
        val bodySize = paperBodyFontSize(all)
        if (bodySize <= 0f) return null

        // First snapshot, in page order: the core stamps column geometry, equation clusters and
        // inline tails onto the lines, learns the margin bands, and orders each page.
        val profile: DocumentProfile
        val lines = ArrayList<Line>()
        LineRules.open(all, settled).use { rules ->
            lineRules = rules
            rules.markPieces(kept, bodySize)
            val columns = kept.map { columnReading(it) }
            profile = DocumentProfile.make(kept, bodySize, facts, columns, rules)
            applyingStyleRoles(profile.styles, kept)
            val twoColumns = isTwoColumnDocument(kept, columns)
            for ((index, page) in kept.withIndex()) {
                val ordered = inReadingOrder(page, columns[index], twoColumns)
                lines += rules.equationClusterOrder(rules.inlineTailOrder(ordered))
            }
        }
        if (lines.isEmpty()) return null
        debugLog?.invoke("estimate: ${lines.size} lines on ${kept.size} pages, body size $bodySize")

        // Second snapshot, in reading order, restated with the stamped lines: every rule the
        // block building asks reads rows in this order.
        LineRules.open(lines, settled).use { rules ->
            lineRules = rules
            val bodyFontName = dominantFontName(lines)
            val roles = lines.map { classifyRole(it, bodySize, bodyFontName) }.toMutableList()
            for (row in rules.repeatedRunningTitles(lines, roles, kept.size)) roles[row] = LineRole.HEADER_FOOTER
            for (row in rules.runningMatter(lines, roles, kept.size)) roles[row] = LineRole.HEADER_FOOTER
            embedded?.let { applyingAnchors(it, lines, roles) }

            val (blocks, outline) = buildBlocksAndOutline(lines, roles, referenceList(lines, roles, bodySize))
            if (blocks.isEmpty()) return null
            return Result(
                blocks, outline, buildCitationMentions(lines, roles, blocks), bodySize,
                profile, linkedMarkers(embedded, lines, blocks),
            )
        }
    }

    /** Dominant body face name (weighted by text length). */
    private fun dominantFontName(lines: List<Line>): String {
        val counts = HashMap<String, Int>()
        for (line in lines) {
            if (line.fontName.isNotEmpty()) counts.merge(line.fontName, max(line.text.length, 1), Int::plus)
        }
        return keyWithLargestValue(counts) ?: ""
    }

    // endregion

    // region Classification

    /** Ordinals are sent to the core: keep this order. */
    enum class LineRole { HEADING, HEADER_FOOTER, CAPTION, EQUATION, PARAGRAPH }

    private fun classifyRole(line: Line, bodySize: Float, bodyFontName: String): LineRole {
        // Pagination and watermark artifacts, lines the margin bands take, and lone page numbers
        // are running matter.
        if (isMarkedRunningMatter(line) || lineRules.isTakenByMarginBand(line, bodySize) ||
            lineRules.isPageNumberLine(line)
        ) {
            return LineRole.HEADER_FOOTER
        }
        // Order matters. Captions win over every later rule, so a large-font caption never becomes
        // a heading. TOC rows are caught before the equation and heading rules.
        if (CaptionLabel.isCaption(line.text)) return LineRole.CAPTION
        // Dot-leader table-of-contents rows are kept as paragraphs, before any heading rule.
        if (isTOCLeaderLine(line.text)) return LineRole.PARAGRAPH
        if (line.equationCluster != null) return LineRole.EQUATION
        // Displayed equations below heading size.
        if (line.fontSize < bodySize * Tuning.HEADING_SIZE_RATIO && lineRules.isDisplayEquation(line)) {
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
            SharedEstimator.containsCJK(line.text) && looksCJKMincho(bodyFontName) &&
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

    // endregion

    companion object {
        const val VERSION = 12

        val EQUATION_NUMBER = SharedEstimator.EQUATION_NUMBER
        val MATH_SYMBOLS = SharedEstimator.MATH_SYMBOLS

        private val CJK_GOTHIC_MARKERS: List<String> = listOf(
            "gothic", "hiraginosans", "hirakaku", "yugo", "meiryo", "osaka",
            "shingo", "midashigo", "genshin", "sourcehansans", "notosanscjk", "udkakugo",
        )
        private val CJK_MINCHO_MARKERS: List<String> = listOf(
            "mincho", "hiramin", "ryumin", "kozmin", "yumin", "sourcehanserif", "notoserifcjk", "midashimin",
        )

        /** The size of the most text, weighted by text length (an empty line weighs 1); 0 for no lines. */
        fun dominantFontSize(lines: List<Line>): Float {
            val counts = HashMap<Float, Int>()
            for (line in lines) counts.merge(line.fontSize, max(line.text.length, 1), Int::plus)
            return keyWithLargestValue(counts) ?: 0f
        }

        /**
         * The paper's body type size: the dominant size of the lines that are not running matter
         * or set sideways, falling back to all lines.
         */
        fun paperBodyFontSize(lines: List<Line>): Float {
            val body = lines.filter { !it.sideways && !isMarkedRunningMatter(it) }
            return dominantFontSize(body.ifEmpty { lines })
        }

        fun charKey(pageIndex: Int, index: Int): Long? = SharedEstimator.charKey(pageIndex, index)

        fun isCJK(code: Int): Boolean = SharedEstimator.isCJK(code)

        fun isRTL(code: Int): Boolean = SharedEstimator.isRTL(code)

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

        fun joinSeparator(previous: String, next: String): String = SharedEstimator.joinSeparator(previous, next)

        fun numberedHeadingDepth(text: String): Int? = SharedEstimator.numberedHeadingDepth(text)

        fun isPseudoCodeLine(text: String): Boolean = SharedEstimator.isPseudoCodeLine(text)

        fun isTOCLeaderLine(text: String): Boolean = SharedEstimator.isTOCLeaderLine(text)

        fun proseWordCount(text: String): Int = SharedEstimator.proseWordCount(text)

        fun isDisplayEquation(line: Line): Boolean {
            val text = line.text
            // columnIndent comes from assignEquationClusters and is 0 on pages it skipped.
            if (text.length > 240 || line.isInlineTail || SharedEstimator.isLabelRow(text)) return false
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

        /** Drops text before a caption label inside the line, shifting its char index, PDF offsets, math and script runs. */
        fun trimStrayCaptionPrefix(line: Line): Line {
            // Mutates the given line and returns the same instance. An unknown index (-1) stays
            // -1.
            val labelStart = CaptionLabel.strayCaptionPrefixEnd(line.text) ?: return line
            if (labelStart <= 0) return line
            line.text = line.text.substring(labelStart)
            if (line.startCharIndex >= 0) {
                line.startCharIndex = line.pdfIndex(labelStart)
            }
            line.pdfInserted = line.pdfInserted.filter { it >= labelStart }.map { it - labelStart }
            line.pdfOmitted = line.pdfOmitted.filter { it > labelStart }.map { it - labelStart }
            // Math runs starting before the label are dropped; the rest shift back, e.g. offset 10
            // becomes 4 when labelStart is 6.
            line.mathRuns = line.mathRuns.mapNotNull { run ->
                if (run.textOffset < labelStart) null else run.copy(textOffset = run.textOffset - labelStart)
            }
            // Script runs move the same way.
            line.scriptRuns = line.scriptRuns.mapNotNull { run ->
                if (run.textOffset < labelStart) null else run.copy(textOffset = run.textOffset - labelStart)
            }
            return line
        }
    }
}

/** The key with the largest value, ties going to the larger key; null for an empty map. */
fun <K : Comparable<K>> keyWithLargestValue(map: Map<K, Int>): K? = map.keyWithLargestValue()

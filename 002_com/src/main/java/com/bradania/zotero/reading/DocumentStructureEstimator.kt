package com.bradania.zotero.reading

import kotlin.math.max
import com.bradania.mendeley.reading.CaptionLabel
import com.bradania.mendeley.reading.LineJoinBasis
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

    // endregion

    companion object {
        const val VERSION = 12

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

        /** One key per page-text character: page in the high half, index in the low; null for an unknown (-1) index. */
        fun charKey(pageIndex: Int, index: Int): Long? =
            if (index < 0) null else (pageIndex.toLong() shl 32) or index.toLong()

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
fun <K : Comparable<K>> keyWithLargestValue(map: Map<K, Int>): K? = map.entries.maxWithOrNull(compareBy({ it.value }, { it.key }))?.key

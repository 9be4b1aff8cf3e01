package com.bradania.zotero.reading

import com.bradania.zotero.core.CoreLines
import java.io.Closeable
import java.util.IdentityHashMap

/**
 * One open core snapshot `lines` and the geometry rules it runs, over the lines the estimator is
 * classifying. Every line is addressed by its row, the position it had in the list the rules
 * were opened on, and every predicate is a call into the core over those rows. Closing releases
 * the snapshot.
 */
class LineRules private constructor(
    private val lines: CoreLines,
    private val rows: IdentityHashMap<DocumentStructureEstimator.Line, Int>,
    private val order: List<DocumentStructureEstimator.Line>,
) : Closeable {

    companion object {
        /** No reals: the signature for a rule that takes only rows. */
        private val NO_REALS = DoubleArray(0)

        /**
         * Opens one rules snapshot over [lines] in the given order, restating [source] with the
         * encoded lines.
         */
        fun open(lines: List<DocumentStructureEstimator.Line>, source: CoreLines?): LineRules {
            val encoded = ReadingLineTable.encodeEstimatorLines(lines)
            // A null handle means the core rejected the encoding; opening fails instead of
            // returning rules with no snapshot behind them.
            val handle = CoreLines.restate(source, encoded)
                ?: error("the core refused the estimator's lines (${lines.size})")
            // The map is keyed by identity, not equality, so two lines with equal text still get
            // their own rows. If the same instance appears twice, the later row overwrites the
            // earlier one. The capacity of twice the size keeps the map from growing while it is
            // filled.
            val rows = IdentityHashMap<DocumentStructureEstimator.Line, Int>(lines.size * 2)
            // Rows follow list positions, so row n is always `order[n]`. Every bulk and per-page
            // call relies on that correspondence.
            lines.forEachIndexed { row, line -> rows[line] = row }
            return LineRules(handle, rows, lines)
        }
    }

    /** The row [line] is in this snapshot, the core-side argument for every primitive. */
    private fun rowOf(line: DocumentStructureEstimator.Line): Int =
        requireNotNull(rows[line]) {
            "a line the line rules were not opened on: \"${line.text.take(40)}\""
        }

    /** The rows of [line] and [paragraph] — [line]'s row first, the rest as [paragraph] orders them. */
    private fun rowsOf(
        line: DocumentStructureEstimator.Line,
        paragraph: List<DocumentStructureEstimator.Line>,
    ): IntArray {
        val rows = IntArray(paragraph.size + 1)
        // The core reads slot 0 as the line being judged and the rest as the paragraph, so this
        // order matters. An empty paragraph still sends the one-element array holding the line's
        // row.
        rows[0] = rowOf(line)
        paragraph.forEachIndexed { index, member -> rows[index + 1] = rowOf(member) }
        return rows
    }

    /**
     * A rule number, with the ints it runs over and its real coefficients. The primitive answers
     * NaN when it has no answer, which is refused here; a non-NaN answer is the fact.
     */
    private fun ask(predicate: Int, ints: IntArray, reals: DoubleArray = NO_REALS): Double =
        lines.callF64(predicate, ints, reals).also {
            // A NaN is turned into an IllegalStateException, so callers never have to tell "no
            // answer" apart from a false or zero result.
            check(!it.isNaN()) { "the core did not answer rule $predicate for ${ints.size} rows" }
        }

    /** A rule that is a statement, not a number: any non-zero answer is a yes. */
    private fun yes(predicate: Int, ints: IntArray, reals: DoubleArray = NO_REALS): Boolean =
        ask(predicate, ints, reals) != 0.0

    /** Whether [line] breaks [paragraph] instead of joining it, judged with [spacing]'s reals. */
    fun breaksParagraph(
        line: DocumentStructureEstimator.Line,
        paragraph: List<DocumentStructureEstimator.Line>,
        spacing: RowSpacing,
    ): Boolean = yes(Predicate.BREAKS_PARAGRAPH, rowsOf(line, paragraph), spacing.reals)

    /** Whether [line] can merge with [previous]; a null [previous] is passed to the core as row -1. */
    fun canMerge(line: DocumentStructureEstimator.Line, previous: DocumentStructureEstimator.Line?): Boolean =
        yes(Predicate.CAN_MERGE, intArrayOf(rowOf(line), previous?.let(::rowOf) ?: -1))

    /** Whether [line] opens a back-matter section rather than continuing [paragraph]. */
    fun opensBackMatterSection(
        line: DocumentStructureEstimator.Line,
        paragraph: List<DocumentStructureEstimator.Line>,
    ): Boolean = yes(Predicate.OPENS_BACK_MATTER_SECTION, rowsOf(line, paragraph))

    /** Whether the paragraph's last row ends a sentence. */
    fun lastRowEndsSentence(paragraph: List<DocumentStructureEstimator.Line>): Boolean =
        yes(Predicate.LAST_ROW_ENDS_SENTENCE, IntArray(paragraph.size) { rowOf(paragraph[it]) })

    /** Whether the line carries sentence-ending punctuation. */
    fun endsSentence(line: DocumentStructureEstimator.Line): Boolean =
        yes(Predicate.ENDS_SENTENCE, intArrayOf(rowOf(line)))

    /** Whether the line closes a sentence. */
    fun closesSentence(line: DocumentStructureEstimator.Line): Boolean =
        yes(Predicate.CLOSES_SENTENCE, intArrayOf(rowOf(line)))

    /**
     * The spacing of every row against its predecessor, read over the estimator's roles and
     * reference-list membership.
     */
    fun spacing(
        lines: List<DocumentStructureEstimator.Line>,
        roles: List<DocumentStructureEstimator.LineRole>,
        inReferenceList: List<Boolean>,
    ): RowSpacing {
        // Roles and reference-list flags are indexed by the same row, so both lists must be at
        // least as long as the opened lines.
        requireOpenedOrder(lines) { "the row spacing is read over the lines the rules were opened on" }
        // Each code is the row's role ordinal, with bit 8 set for a row in the reference list.
        val codes = IntArray(lines.size) { row ->
            roles[row].ordinal or if (inReferenceList[row]) 8 else 0
        }
        // `this.lines` is the core snapshot; the plain `lines` in this method is the parameter
        // list being checked.
        return RowSpacing(checkNotNull(this.lines.spacing(codes)) { "the core did not read the row spacing" })
    }

    /** Whether the line is just a page number. */
    fun isPageNumberLine(line: DocumentStructureEstimator.Line): Boolean =
        yes(Predicate.IS_PAGE_NUMBER_LINE, intArrayOf(rowOf(line)))

    /** Whether the row sits in the page's margin band. */
    fun isInMarginBand(line: DocumentStructureEstimator.Line): Boolean =
        yes(Predicate.IS_IN_MARGIN_BAND, intArrayOf(rowOf(line)))

    /** Whether the row is taken by a margin band, judged against [bodySize]. */
    fun isTakenByMarginBand(line: DocumentStructureEstimator.Line, bodySize: Float): Boolean =
        yes(Predicate.IS_TAKEN_BY_MARGIN_BAND, intArrayOf(rowOf(line)), doubleArrayOf(bodySize.toDouble()))

    /** Whether the two rows stand on the same level. */
    fun standsLevel(line: DocumentStructureEstimator.Line, text: DocumentStructureEstimator.Line): Boolean =
        yes(Predicate.STANDS_LEVEL, intArrayOf(rowOf(line), rowOf(text)))

    /**
     * One code per row for the bulk predicates: the page count first when there is one, then
     * every row's [DocumentStructureEstimator.LineRole] ordinal in the order the rules were opened in.
     */
    private fun codes(
        lines: List<DocumentStructureEstimator.Line>,
        roles: List<DocumentStructureEstimator.LineRole>,
        pageCount: Int? = null,
    ): IntArray {
        requireOpenedOrder(lines) {
            "the margin band's rules over the paper read the lines the rules were opened on"
        }
        // With a page count the codes shift right by one slot. For example, page count 5 over
        // three lines gives [5, role0, role1, role2]; without one it gives [role0, role1, role2].
        val head = if (pageCount == null) 0 else 1
        val out = IntArray(lines.size + head)
        if (pageCount != null) out[0] = pageCount
        // Only role ordinals are sent here, so the core's reading depends on the ordinal order of
        // LineRole. Reordering that enum changes every bulk answer.
        for (row in lines.indices) out[head + row] = roles[row].ordinal
        return out
    }

    /** Requires [lines] to be exactly the lines, in the order, the rules were opened on. */
    private inline fun requireOpenedOrder(lines: List<DocumentStructureEstimator.Line>, message: () -> String) {
        // Identity comparison, row by row: an equal copy of a line, or the same lines in another
        // order, is refused. Every role and flag in the bulk calls is matched to a row purely by
        // position.
        require(lines.size == order.size && lines.indices.all { lines[it] === order[it] }, message)
    }

    /** A bulk rule's row list, asked over the argument [codes] laid out. */
    private fun rows(predicate: Int, ints: IntArray): List<Int> =
        checkNotNull(lines.callRows(predicate, ints)) {
            "the core did not answer rule $predicate for ${order.size} lines"
        }.toList()

    /** The rows that are text standing in the page's margin bands. */
    fun textInMarginBand(
        lines: List<DocumentStructureEstimator.Line>,
        roles: List<DocumentStructureEstimator.LineRole>,
    ): List<Int> =
        rows(Predicate.TEXT_IN_MARGIN_BAND, codes(lines, roles))

    /** The rows the core reads as running matter over [pageCount] pages. */
    fun runningMatter(
        lines: List<DocumentStructureEstimator.Line>,
        roles: List<DocumentStructureEstimator.LineRole>,
        pageCount: Int,
    ): List<Int> = rows(Predicate.RUNNING_MATTER, codes(lines, roles, pageCount))

    /** The rows the core reads as repeated running titles over [pageCount] pages. */
    fun repeatedRunningTitles(
        lines: List<DocumentStructureEstimator.Line>,
        roles: List<DocumentStructureEstimator.LineRole>,
        pageCount: Int,
    ): List<Int> = rows(Predicate.DEMOTE_REPEATED_RUNNING_TITLES, codes(lines, roles, pageCount))

    /**
     * The paper's margin bands, learned from every page, with each line's band reach filed onto
     * it; a line with no reach gets null.
     */
    fun learnBands(pages: List<List<DocumentStructureEstimator.Line>>): MarginBands {
        // Each page is sent as the rows of its lines. A line that was not in the opened list fails
        // in `rowOf` before the core is called.
        val bands = checkNotNull(lines.learnBands(CoreLines.pagesArgs(pages) { rowOf(it) })) {
            "the core did not learn the margin bands of ${pages.size} pages"
        }
        // The per-row arrays are indexed by the opened order below, so a length mismatch has to
        // stop the pass before any line is stamped.
        check(bands.reachHead.size == order.size) { "the core's lines are not the estimator's" }
        for (row in order.indices) {
            val head = bands.reachHead[row]
            // A NaN head marks a line with no band reach. The foot is read only when the head is
            // present, and a line without reach is reset to null rather than keeping an older
            // value.
            order[row].bandReach = if (head.isNaN()) {
                null
            } else {
                BandReach(head.toFloat(), bands.reachFoot[row].toFloat())
            }
        }
        return MarginBands(
            bands.head?.toFloat(),
            bands.foot?.toFloat(),
            bands.headPages.toCollection(LinkedHashSet()),
            bands.footPages.toCollection(LinkedHashSet()),
            bands.rows.map { MarginBands.Row(it.top.toFloat(), it.pages, it.text, it.atHead) },
        )
    }

    /**
     * Runs the display pass and copies its geometry and verdicts onto the lines. It only stamps
     * the lines; it never reorders them.
     */
    fun markPieces(pages: List<List<DocumentStructureEstimator.Line>>, bodySize: Float) {
        // The body size is passed along as the scale the display pass judges lines against.
        val pieces = checkNotNull(lines.markPieces(CoreLines.pagesArgs(pages) { rowOf(it) }, bodySize.toDouble())) {
            "the core did not run the display pass on ${pages.size} pages"
        }
        // As with the bands, the count must match the opened lines before any row's geometry is
        // copied onto them.
        check(pieces.count == order.size) { "the core's lines are not the estimator's" }
        for (row in order.indices) {
            val flags = pieces.flags[row]
            val line = order[row]
            line.columnIndent = pieces.indent[row].toFloat()
            line.columnWidth = pieces.width[row].toFloat()
            // Flag bits: 1 inline tail, 2 equation cluster, 4 stacked row, 8 owner, 0x10 verbatim run.
            line.isInlineTail = flags and 1 != 0
            line.equationCluster =
                if (flags and 2 != 0) pieces.cluster[row] else null
            line.stackedRow =
                if (flags and 4 != 0) pieces.stacked[row] else null
            line.ownerRow = if (flags and 8 != 0) pieces.owner[row] else null
            line.verbatimRun =
                if (flags and 0x10 != 0) pieces.verbatim[row] else null
        }
    }

    /** Asks an ordering rule over [page] and resolves the ordered rows back to the lines. */
    private fun ordered(predicate: Int, page: List<DocumentStructureEstimator.Line>): List<DocumentStructureEstimator.Line> {
        val rows = IntArray(page.size) { rowOf(page[it]) }
        val order = checkNotNull(lines.callRows(predicate, rows)) {
            "the core did not answer rule $predicate for ${page.size} lines"
        }
        // A reordering must return every line exactly once in count; a shorter or longer answer is
        // refused instead of silently dropping or inventing lines.
        check(order.size == page.size) { "the core's order of ${page.size} lines has ${order.size}" }
        // The local `order` shadows the property here, so `this.order` is what maps each returned
        // row back to its line. A row outside the opened list fails with an index error instead of
        // resolving to the wrong line.
        return order.map { this.order[it] }
    }

    /** The page's lines in the order the core gives after attaching inline tails. */
    fun inlineTailOrder(page: List<DocumentStructureEstimator.Line>): List<DocumentStructureEstimator.Line> =
        ordered(Predicate.ATTACH_INLINE_TAILS, page)

    /** The page's lines in the order the core gives after grouping equation clusters. */
    fun equationClusterOrder(page: List<DocumentStructureEstimator.Line>): List<DocumentStructureEstimator.Line> =
        ordered(Predicate.GROUP_EQUATION_CLUSTERS, page)

    /** Whether the line is a displayed equation. */
    fun isDisplayEquation(line: DocumentStructureEstimator.Line): Boolean =
        yes(Predicate.IS_DISPLAY_EQUATION, intArrayOf(rowOf(line)))

    /** Whether the row's own text carries math. */
    fun hasMathWitness(line: DocumentStructureEstimator.Line): Boolean =
        yes(Predicate.HAS_MATH_WITNESS, intArrayOf(rowOf(line)))

    /** The line's equation label, or null when the core answers a negative one. */
    fun equationLabel(line: DocumentStructureEstimator.Line): Int? {
        // `toInt` truncates toward zero, so any answer in (-1, 0) becomes 0, a valid label. Only
        // answers of -1 or below come back null.
        val label = ask(Predicate.EQUATION_LABEL, intArrayOf(rowOf(line))).toInt()
        return if (label >= 0) label else null
    }

    /** The number of prose words the line carries. */
    fun proseWordCount(line: DocumentStructureEstimator.Line): Int =
        ask(Predicate.PROSE_WORD_COUNT, intArrayOf(rowOf(line))).toInt()

    /** The number of prose words the line leads with. */
    fun leadingProseWords(line: DocumentStructureEstimator.Line): Int =
        ask(Predicate.LEADING_PROSE_WORDS, intArrayOf(rowOf(line))).toInt()

    /** Closes the core snapshot. */
    override fun close() {
        // After closing, every rule call goes to a released snapshot. The lines keep only what
        // `learnBands` and `markPieces` already stamped on them.
        lines.close()
    }

    /** The rule numbers the core answers. */
    object Predicate {
        /**
         * These numbers are the core's rule identifiers and must match it exactly. The gaps are
         * numbers this class does not ask.
         */
        const val BREAKS_PARAGRAPH = 3
        const val CAN_MERGE = 4
        const val OPENS_BACK_MATTER_SECTION = 6
        const val ENDS_SENTENCE = 9
        const val CLOSES_SENTENCE = 10
        const val LAST_ROW_ENDS_SENTENCE = 11
        const val IS_PAGE_NUMBER_LINE = 16
        const val IS_IN_MARGIN_BAND = 17
        const val IS_TAKEN_BY_MARGIN_BAND = 18
        const val STANDS_LEVEL = 19
        const val RUNNING_MATTER = 21
        const val TEXT_IN_MARGIN_BAND = 22
        const val DEMOTE_REPEATED_RUNNING_TITLES = 23
        const val IS_DISPLAY_EQUATION = 24
        const val ATTACH_INLINE_TAILS = 25
        const val GROUP_EQUATION_CLUSTERS = 26
        const val HAS_MATH_WITNESS = 27
        const val EQUATION_LABEL = 28
        const val PROSE_WORD_COUNT = 29
        const val LEADING_PROSE_WORDS = 30
    }
}

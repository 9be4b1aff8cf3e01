package com.bradania.mendeley.reading

import com.bradania.mendeley.core.CoreLines
import java.io.Closeable
import java.util.IdentityHashMap

/**
 * The upright copies of one band of lines, keyed by the line each copies. Marks are learned on the
 * copies; the original lines are left as they are.
 */
class ShownLines private constructor(
    private val copies: IdentityHashMap<DocumentStructureEstimator.Line, DocumentStructureEstimator.Line>,
) {
    fun of(line: DocumentStructureEstimator.Line) = copies[line]
    fun has(line: DocumentStructureEstimator.Line) = line in copies

    /**
     * Reads the page in order on its upright copies and maps the result back to the page's lines;
     * null unless the page is non-empty and every line has a copy.
     */
    fun inReadingOrder(
        estimator: DocumentStructureEstimator,
        page: List<DocumentStructureEstimator.Line>,
        twoColumnDocument: Boolean,
        opensThePaper: Boolean,
    ): List<DocumentStructureEstimator.Line>? {
        // Both checks come first, so the mapping below never meets a line without a copy and
        // getValue cannot throw.
        if (page.isEmpty() || page.any { !has(it) }) return null
        // Keys are the copies by identity, so two copies that compare equal still map back to
        // their own original lines.
        val original = IdentityHashMap<DocumentStructureEstimator.Line, DocumentStructureEstimator.Line>(page.size * 2)
        val upright = page.map { line -> copies.getValue(line).also { original[it] = line } }
        // The estimator sees only the upright copies; the original page lines are never passed to
        // it.
        val readings = estimator.inReadingOrder(upright, estimator.columnReading(upright), twoColumnDocument, opensThePaper)
        // Each reading is a copy made just above, so getValue finds its original line.
        return readings.map(original::getValue)
    }

    /** Opens line rules over the upright copies of [lines], using a line itself where it has no copy. */
    fun bandRules(lines: List<DocumentStructureEstimator.Line>, lineTable: CoreLines?) =
        Band(lines.map { copies[it] ?: it }, lineTable)

    inner class Band(private val placed: List<DocumentStructureEstimator.Line>, lineTable: CoreLines?) : Closeable {
        private val rules = LineRules.open(placed, lineTable)
        override fun close() = rules.close()

        fun of(line: DocumentStructureEstimator.Line) = copies[line]?.let { rules to it }
        fun textInMarginBand(lines: List<DocumentStructureEstimator.Line>, roles: List<DocumentStructureEstimator.LineRole>) =
            rules.textInMarginBand(placed, roles).filter { has(lines[it]) }
        fun runningMatter(lines: List<DocumentStructureEstimator.Line>, roles: List<DocumentStructureEstimator.LineRole>, pageCount: Int) =
            rules.runningMatter(placed, roles, pageCount).filter { has(lines[it]) }
    }

    companion object {
        /**
         * Builds the upright copies of the pages whose lines all have shown text and learns marks on
         * them; null when no page qualifies.
         */
        fun of(pages: List<List<DocumentStructureEstimator.Line>>, bodySize: Float): ShownLines? {
            // A page with even one line lacking shown text is left out entirely, so its lines get
            // no copies.
            val shown = pages.filter { it.isNotEmpty() && it.all { line -> line.shown != null } }
            if (shown.isEmpty()) return null
            val copies = IdentityHashMap<DocumentStructureEstimator.Line, DocumentStructureEstimator.Line>()
            val uprightPages = shown.map { page ->
                page.map { line -> line.shown!!.upright(line).also { copies[line] = it } }
            }
            // All pages are read together in one pass.
            LineRules.open(uprightPages.flatten(), null).use {
                // Pieces are marked before bands are learned, and both run on the copies only.
                it.markPieces(uprightPages, bodySize)
                it.learnBands(uprightPages)
            }
            // Carry the originals' readings over to the copies.
            for ((original, copy) in copies) {
                copy.equationCluster = original.equationCluster
                copy.isInlineTail = original.isInlineTail
                copy.stackedRow = original.stackedRow
                copy.ownerRow = original.ownerRow
                copy.verbatimRun = original.verbatimRun
            }
            return ShownLines(copies)
        }
    }
}

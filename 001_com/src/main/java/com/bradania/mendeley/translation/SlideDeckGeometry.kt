package com.bradania.mendeley.translation

import com.bradania.mendeley.pdf.OwnPdfShapeCache
import com.bradania.mendeley.pdf.PdfiumEngine
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The structural facts of a slide deck, read from the file once and cached.
 *
 * [marks] holds the small drawn rects of each page: every painted rect of the
 * page, normalised, and kept only where [SlideDrawnMarks] takes it for a
 * candidate mark.
 *
 * [quarters] holds which way each page was filed, in quarter turns.
 */
class SlideDeckGeometry(
    /** Per page (0-based), the drawn marks in the painted frame. Pages not
     *  listed carry no marks. */
    val marks: Map<Int, List<PdfRect>> = emptyMap(),
    /** Per page (0-based), the filed rotation in quarter turns (1..3). Pages
     *  not listed stand as filed. */
    val quarters: Map<Int, Int> = emptyMap(),
) {
    /** [rect] turned by the page's filed rotation. Identity for a page that
     *  stands as filed. */
    fun upright(rect: PdfRect, page: Int): PdfRect = turned(rect, quarters[page] ?: 0)

    /**
     * Equality is by value, so two separate reads of an unchanged deck compare equal.
     */
    override fun equals(other: Any?): Boolean =
        other is SlideDeckGeometry && other.marks == marks && other.quarters == quarters

    override fun hashCode(): Int = 31 * marks.hashCode() + quarters.hashCode()

    companion object {
        /** The empty answer: an unreadable file, or a deck with nothing of note. */
        val NONE = SlideDeckGeometry()

        // Path → (stamp, geometry), and the reads still in flight.
        private val known = ConcurrentHashMap<String, Pair<String, SlideDeckGeometry>>()
        private val reading = ConcurrentHashMap<String, CompletableDeferred<SlideDeckGeometry>>()

        /**
         * Read [file] once per stamp; callers arriving while a read is in
         * flight wait for that read. A file the engine cannot open answers
         * [NONE]. When the file's stamp changes the read comes again.
         */
        suspend fun of(file: File): SlideDeckGeometry {
            val stamp = OwnPdfShapeCache.stamp(file)
            // A cached entry is used only while its stamp still matches; any other stamp falls
            // through to a fresh read.
            known[file.path]?.let { (s, geometry) -> if (s == stamp) return geometry }
            val mine = CompletableDeferred<SlideDeckGeometry>()
            // Only the first caller for a path installs its deferred; any later caller awaits that
            // one, so one read runs per path at a time.
            reading.putIfAbsent(file.path, mine)?.let { return it.await() }
            var geometry = NONE
            try {
                geometry = withContext(Dispatchers.Default) {
                    // Any failure other than cancellation answers NONE.
                    try {
                        val document = PdfiumEngine.open(file)
                        try {
                            val marks = HashMap<Int, List<PdfRect>>()
                            val quarters = HashMap<Int, Int>()
                            for (page in 0 until document.pageCount()) {
                                // Reduce to 0..3 and keep only real turns.
                                document.filedQuarterTurns(page)?.mod(4)?.takeIf { it != 0 }
                                    ?.let { quarters[page] = it }
                                val painted = document.paintedRects(page) ?: continue
                                val small = painted.map {
                                    // The corners may come in either vertical order; this puts the
                                    // smaller value first before the candidate check.
                                    PdfRect(it.left, kotlin.math.min(it.top, it.bottom), it.right, kotlin.math.max(it.top, it.bottom))
                                }.filter(SlideDrawnMarks::isCandidate)
                                if (small.isNotEmpty()) marks[page] = small
                            }
                            SlideDeckGeometry(marks, quarters)
                        } finally {
                            document.close()
                        }
                    } catch (e: CancellationException) {
                        // Cancellation must propagate unchanged, because the catch-all below would
                        // otherwise turn it into NONE.
                        throw e
                    } catch (_: Throwable) {
                        NONE
                    }
                }
                // Written only when the read finishes without cancellation; a cancelled read
                // leaves no cache entry behind.
                known[file.path] = stamp to geometry
            } finally {
                reading.remove(file.path, mine)
                // Complete only after the entry is removed, so a waiter that wakes and calls again
                // starts a fresh read instead of joining this one. On cancellation waiters receive
                // NONE, which is not stored in the cache.
                mine.complete(geometry)
            }
            return geometry
        }

        /** Test-only: forget everything, as a fresh process would meet it. */
        fun forgetForTests() {
            known.clear()
            // Waiters on reads still in flight are not completed here; those reads still complete
            // their own deferreds.
            reading.clear()
        }

        /**
         * Rotate [r] by [quarters] × 90° about the origin. Whole right angles
         * map axis-aligned boxes to boxes, so the result needs no
         * re-normalisation.
         */
        fun turned(r: PdfRect, quarters: Int): PdfRect = when (quarters.mod(4)) {
            // One quarter turn maps (x, y) to (y, -x); for example, the box 0..2 × 0..1 becomes
            // 0..1 × -2..0.
            1 -> PdfRect(r.minY, -r.maxX, r.maxY, -r.minX)
            2 -> PdfRect(-r.maxX, -r.maxY, -r.minX, -r.minY)
            3 -> PdfRect(-r.maxY, r.minX, -r.minY, r.maxX)
            else -> r
        }
    }
}

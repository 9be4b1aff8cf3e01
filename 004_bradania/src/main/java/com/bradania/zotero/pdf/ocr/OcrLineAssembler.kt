package com.bradania.zotero.pdf.ocr

import kotlin.math.abs
import kotlin.math.min

object OcrLineAssembler {
    /** Converts raw OCR lines into page-space lines with per-character
     *  edges, returned in reading order. Blank and degenerate lines are dropped. */
    fun lines(raw: List<RawLine>, frame: DisplayFrame): List<OcrLine> {
        val mapped = raw.mapNotNull { line ->
            if (line.text.isBlank()) return@mapNotNull null
            // A line counts as vertical on the page when its screen shape disagrees with the frame
            // swap: a wide box in a swapped frame, or a tall box in an unswapped one.
            val vertical = (line.box.width >= line.box.height) == frame.swapped
            val page = frame.pageRect(line.box)
            // Lines that map to half a unit or less on either side carry no usable geometry.
            if (page.width <= 0.5 || page.height <= 0.5) return@mapNotNull null
            val spans = characterSpans(line.text, line.elements).map { s ->
                s?.let {
                    val r = frame.pageRect(it.box)
                    // Only the coordinate along the line's major page axis is kept for each
                    // character.
                    if (vertical) AxisSpan(r.minY, r.maxY, it.length) else AxisSpan(r.minX, r.maxX, it.length)
                }
            }
            val edges = characterEdges(
                spans,
                axisLo = if (vertical) page.minY else page.minX,
                axisHi = if (vertical) page.maxY else page.maxX,
            )
            line to OcrLine(line.text, page, edges, line.confidence, vertical)
        }
        // When most lines are tall on screen but upright on the page, order
        // them by page coordinates instead of screen coordinates.
        val sidewaysOnScreen = mapped.count { it.first.box.height > it.first.box.width }
        val uprightOnPage = mapped.count { !it.second.vertical }
        // Both counts must be a strict majority; with 4 lines, 3 of each are needed.
        return if (sidewaysOnScreen * 2 > mapped.size && uprightOnPage * 2 > mapped.size) {
            // Negating maxY puts the largest page maxY first.
            rows(mapped.map { it.second }, { -it.maxY }, { it.height }, { it.minX })
        } else {
            rows(mapped, { it.first.box.top }, { it.first.box.height }, { it.first.box.left }).map { it.second }
        }
    }

    fun readingOrder(lines: List<RawLine>): List<RawLine> =
        rows(lines, { it.box.top }, { it.box.height }, { it.box.left })

    /**
     * Groups items into rows by top coordinate: an item joins the current row
     * when its top is within a third of the smaller height of it and the
     * row's first item, then each row is read left to right.
     */
    private fun <T> rows(
        items: List<T>,
        top: (T) -> Double,
        height: (T) -> Double,
        left: (T) -> Double,
    ): List<T> {
        val rows = mutableListOf<MutableList<T>>()
        for (item in items.sortedBy(top)) {
            val row = rows.lastOrNull()
            val head = row?.first()
            // Rows are compared with the row's first item, not the last, so a slowly sloping line
            // cannot drift. With heights 12 and 9, tops may differ by at most 3.
            if (row != null && head != null && abs(top(item) - top(head)) <= min(height(item), height(head)) / 3) {
                row.add(item)
            } else {
                rows.add(mutableListOf(item))
            }
        }
        // Rows keep their top-sorted order; only the items within a row are re-sorted.
        return rows.flatMap { row -> row.sortedBy(left) }
    }

    /** Each character's box, found by matching element/symbol text to the line
     *  string in reading order. Characters with no geometry stay null. */
    fun characterSpans(lineText: String, elements: List<RawElement>): List<PxSpan?> {
        val spans = arrayOfNulls<PxSpan>(lineText.length)
        var pos = 0
        for (element in elements) {
            if (element.text.isEmpty()) continue
            // Searching from pos maps repeated words to successive occurrences instead of the
            // first one again.
            val at = lineText.indexOf(element.text, pos)
            if (at < 0) continue // element text not found in the rest of the line
            pos = at + element.text.length
            // Symbols are used only when they spell exactly the element text, so the index i stays
            // aligned with lineText.
            if (element.symbols.isNotEmpty() &&
                element.symbols.joinToString("") { it.text } == element.text
            ) {
                var i = at
                for (symbol in element.symbols) {
                    if (symbol.text.isEmpty()) continue
                    spans[i] = PxSpan(symbol.box, symbol.text.length)
                    i += symbol.text.length
                }
            } else {
                // No per-character geometry: split the element box along its
                // major axis so the element still brackets its own text.
                val n = element.text.length
                val horizontal = element.box.width >= element.box.height
                for (j in 0 until n) {
                    val b = element.box
                    spans[at + j] = PxSpan(
                        if (horizontal) PxRect(b.left + b.width * j / n, b.top, b.left + b.width * (j + 1) / n, b.bottom)
                        else PxRect(b.left, b.top + b.height * j / n, b.right, b.top + b.height * (j + 1) / n),
                        1,
                    )
                }
            }
        }
        return spans.toList()
    }

    /** Builds [len + 1] edge positions along the line's major axis from the
     *  per-character spans. Edges without a known span are filled by
     *  interpolation between their neighbours. */
    fun characterEdges(spans: List<AxisSpan?>, axisLo: Double, axisHi: Double): List<Double> {
        val len = spans.size
        val known = spans.filterNotNull().filter { it.hi > it.lo }
        // Direction along the axis: increasing unless the last known span's
        // centre lies before the first's.
        val lr = if (known.size >= 2) {
            val first = known.first()
            val last = known.last()
            (last.lo + last.hi) >= (first.lo + first.hi)
        } else true
        val dn = arrayOfNulls<Double>(len + 1)
        for (i in spans.indices) {
            val s = spans[i] ?: continue
            if (s.hi <= s.lo) continue
            // An edge already set by the previous span's end is kept, so neighbouring characters
            // share one boundary.
            if (dn[i] == null) dn[i] = if (lr) s.lo else s.hi
            // A length of 0 still advances one edge, and minOf keeps a span that runs past the
            // text inside the array.
            dn[minOf(len, i + maxOf(1, s.length))] = if (lr) s.hi else s.lo
        }
        // For right-to-left lines the ends are swapped so that the fills run from axisHi down to
        // axisLo.
        return interpolated(dn.toList(), if (lr) axisLo else axisHi, if (lr) axisHi else axisLo)
    }

    /** Fills null gaps linearly between known neighbours; the outer ends fall
     *  back to [start] and [end]. */
    fun interpolated(edges: List<Double?>, start: Double, end: Double): List<Double> {
        val n = edges.size
        if (n < 2) return listOf(start, end)
        val v = edges.toMutableList()
        if (v[0] == null) v[0] = start
        if (v[n - 1] == null) v[n - 1] = end
        var i = 1
        while (i < n - 1) {
            if (v[i] == null) {
                var j = i
                // The scan stops at the last slot, which is always set by this point.
                while (j < n - 1 && v[j] == null) j++
                val lo = v[i - 1] ?: start
                val hi = v[j] ?: end
                val fillSteps = (j - i + 1).toDouble()
                // Example: lo 10, hi 40 and two nulls give fillSteps 3 and the values 20 and 30.
                for (k in i until j) v[k] = lo + (hi - lo) * (k - i + 1) / fillSteps
                i = j + 1
            } else i++
        }
        return v.map { it ?: start }
    }
}

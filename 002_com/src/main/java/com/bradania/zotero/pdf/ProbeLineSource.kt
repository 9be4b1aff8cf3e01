package com.bradania.zotero.pdf

import android.graphics.RectF
import com.bradania.zotero.reading.DocumentStructureEstimator
import com.bradania.zotero.reading.LinePdfMap
import com.bradania.zotero.reading.SectionAnchor
import com.bradania.zotero.reading.runInHeadEnd
import java.util.IdentityHashMap

// Reading lines built from the page's own character geometry: every character's box, style and
// code, together with the rectangles the page reports.
class ProbeLineSource(
    private val styles: CharStyles,
    // Rectangles packed as four floats each: left, top, right, bottom.
    private val rectValues: FloatArray,
    // Used to work out the hidden characters when they are not given.
    glyphClip: IntArray? = null,
    hiddenCharacters: BooleanArray? = null,
    artifactOfCharacter: IntArray? = null,
    sectionAnchors: List<SectionAnchor> = emptyList(),
    glyphOfCharacter: IntArray? = null,
) : ReadingLineSource {

    private val count = styles.count

    private val page = PageCharacters(
        styles,
        hiddenCharacters ?: HiddenGlyphs.of(styles, glyphClip),
        artifactOfCharacter,
        sectionAnchors,
        glyphOfCharacter,
    )

    // Rectangles holding only hidden characters.
    private var hiddenRect = BooleanArray(0)

    // Centre of every shown character.
    private val cx = FloatArray(count)
    private val cy = FloatArray(count)

    // Shown characters sorted by vertical centre, so the characters of a line are found by binary
    // search instead of a full scan.
    private val byCy: IntArray
    private val sortedCy: FloatArray

    // Rectangles are looked up by identity, not by value.
    private var rectList: List<RectF> = emptyList()
    private val rectIndex = IdentityHashMap<RectF, Int>()

    // The rectangle each character was assigned to, or -1.
    private val rectOf: IntArray
    // The first shown character of each rectangle, or -1.
    private var rectFirst = IntArray(0)
    // The text of each rectangle's shown characters.
    private var rectText = emptyArray<String>()

    // The band each rectangle belongs to, and for each band the bands drawing the same text.
    private var bandOfRect = IntArray(0)
    private var bandCopies: Array<IntArray> = emptyArray()

    init {

        // Only shown characters get a centre and enter byCy. Others keep 0 and are never returned
        // by glyphsInside.
        page.shown.let { glyphs ->
            glyphs.forEach { i ->
                cx[i] = (styles.left(i) + styles.right(i)) / 2
                cy[i] = (styles.top(i) + styles.bottom(i)) / 2
            }
            // The sort is stable, so equal centres keep page order.
            byCy = glyphs.sortedBy { cy[it] }.toIntArray()
            sortedCy = FloatArray(byCy.size) { cy[byCy[it]] }
        }
        rectOf = IntArray(count) { -1 }
    }

    private val readsOrigins by lazy { (0 until count).any { !styles.originX(it).isNaN() } }

    override suspend fun rects(): List<RectF> {
        // Each call builds new RectF objects, and rectIndex matches by identity, so fragment and
        // line recognise only the rectangles returned by the latest call. Any trailing floats
        // short of a full rectangle are dropped by the integer division.
        rectList = (0 until rectValues.size / 4).map { i ->
            RectF(rectValues[i * 4], rectValues[i * 4 + 1], rectValues[i * 4 + 2], rectValues[i * 4 + 3])
        }
        rectIndex.clear()
        rectList.forEachIndexed { i, rect -> rectIndex[rect] = i }
        assignRects()
        // Rectangles holding only hidden characters are left out.
        page.hidden ?: return rectList
        return rectList.filterIndexed { rect, _ -> !hiddenRect[rect] }
    }

    // Assigns every character to a rectangle containing it, scanning characters in page order and
    // moving only forward through the rectangles.
    private fun assignRects() {
        val rects = rectList.size
        rectOf.fill(-1)
        rectFirst = IntArray(rects) { -1 }
        bandOfRect = IntArray(rects) { -1 }
        hiddenRect = BooleanArray(rects) { false }
        if (rects == 0) { rectText = emptyArray(); return }
        val visible = IntArray(rects)
        val hidden = IntArray(rects)
        val started = BooleanArray(rects)
        val text = Array(rects) { StringBuilder() }
        var assigned = 0
        var openFont = -1
        for (i in 0 until count) {
            // Generated characters are never assigned to a rectangle.
            if (styles.isGenerated(i)) continue
            // Characters without extent are not assigned.
            if (styles.right(i) - styles.left(i) < 0.01f
                || styles.top(i) - styles.bottom(i) < 0.01f
            ) continue
            // A character outside the current rectangle, or a font change within it, moves on to the
            // next rectangle that holds the character; if none does, the character stays unassigned.
            if (!holds(assigned, i) || (started[assigned] && styles.fontId(i) != openFont)) {
                val reached = ((assigned + 1) until rects).firstOrNull { holds(it, i) } ?: continue
                assigned = reached
            }
            openFont = styles.fontId(i)
            rectOf[i] = assigned
            started[assigned] = true
            // Hidden characters mark the rectangle as started and set openFont, but never enter
            // its text or rectFirst.
            if (page.isHidden(i)) {
                hidden[assigned]++
                continue
            }
            // Whitespace counts as shown only when it reads as some text.
            if (styles.unicode(i) > ' '.code || page.readAs[i]?.isNotEmpty() == true) {
                visible[assigned]++
            }
            if (rectFirst[assigned] < 0) rectFirst[assigned] = i
            page.readAs[i]?.let { text[assigned].append(it) } ?: PageCharacters.appendCode(text[assigned], styles.unicode(i))
        }
        rectText = Array(rects) { text[it].toString() }
        // A rectangle with no characters at all is not hidden. Only one with hidden characters and
        // nothing visible is.
        for (rect in 0 until rects) hiddenRect[rect] = hidden[rect] > 0 && visible[rect] == 0
    }

    // Records which band each rectangle belongs to and which bands overlap vertically while drawing
    // the same text, so that one band's characters are not read again in another.
    override fun bands(parts: List<List<LineFragment>>, layerOf: IntArray) {
        val bands = parts.size
        bandOfRect.fill(-1)

        val top = FloatArray(bands)
        val bottom = FloatArray(bands)
        val left = FloatArray(bands)
        val right = FloatArray(bands)
        val size = FloatArray(bands)
        val own = arrayOfNulls<String>(bands)
        for ((band, slices) in parts.withIndex()) {
            top[band] = -Float.MAX_VALUE
            bottom[band] = Float.MAX_VALUE
            left[band] = Float.MAX_VALUE
            right[band] = -Float.MAX_VALUE
            for (slice in slices) {
                rectIndex[slice.rect]?.let { bandOfRect[it] = band }
                // Taking the larger of top and bottom accepts rectangles in either orientation.
                // Top here means the larger coordinate.
                top[band] = maxOf(top[band], maxOf(slice.rect.top, slice.rect.bottom))
                bottom[band] = minOf(bottom[band], minOf(slice.rect.top, slice.rect.bottom))
                left[band] = minOf(left[band], minOf(slice.rect.left, slice.rect.right))
                right[band] = maxOf(right[band], maxOf(slice.rect.left, slice.rect.right))
                size[band] = maxOf(size[band], slice.size)
            }
            // A band's own text is known only when every slice has one.
            val pieces = slices.sortedBy { it.rect.left }
                .mapNotNull { it.ownText }
            // Pieces are joined left to right. One slice without its own text leaves the band's
            // text unknown.
            if (pieces.size == slices.size) own[band] = pieces.joinToString("")
        }

        // Bands are swept by ascending bottom. Once a later band's bottom reaches this band's top,
        // no later band can overlap it, so the loop stops. Bands that only touch do not count.
        val order = (0 until bands).sortedBy { bottom[it] }
        val copies = Array(bands) { mutableListOf<Int>() }
        order.forEachIndexed { at, a ->
            for (over in order.drop(at + 1)) {
                if (bottom[over] >= top[a]) break

                // Bands of the same layer always count; others only when both texts are known and
                // drawn twice.
                val sameLayer = layerOf[a] >= 0 && layerOf[a] == layerOf[over]
                if (!sameLayer) {
                    val textA = own[a] ?: continue
                    val textB = own[over] ?: continue
                    if (!ReadingLineLayers.drawnTwice(
                            left[a], right[a], left[over], right[over], maxOf(size[a], size[over]),
                            textA, textB)
                    ) continue
                }
                // Each pair is visited once and recorded both ways, so the relation is symmetric
                // without duplicates.
                copies[a] += over
                copies[over] += a
            }
        }
        bandCopies = Array(bands) { copies[it].toIntArray() }
    }

    // A character whose rectangle belongs to a copy of this band is not this band's.
    private fun ownedBy(glyph: Int, band: Int): Boolean {
        // A band of -1 means no filtering. Unassigned characters and rectangles without a band are
        // always kept.
        if (band < 0) return true
        val rect = rectOf[glyph]
        if (rect < 0) return true
        val owner = bandOfRect[rect]
        return owner < 0 || owner == band || !(bandCopies[band]?.contains(owner) ?: false)
    }

    override suspend fun fragment(rect: RectF): LineFragment? {
        val rectangle = rectIndex[rect]

        val glyphs = glyphsInside(rect, band = -1)
        val text = textOf(glyphs, band = -1)
        if (text.text.isEmpty()) return null

        // Falls back to a size from the rectangle when no size dominates.
        val estimatorSize = page.dominantSize(glyphs) ?: nominalSize(rect)
        return LineFragment(
            rect,
            estimatorSize,
            text.text,
            text.joinsNext,
            rectangle?.let { rectFirst[it] } ?: -1,
            rectangle?.let { rectText[it] },
            rectangle?.let {
                // Stays null when the rectangle has no shown character.
                rectFirst[it].takeIf { glyph -> glyph >= 0 }?.let { glyph ->
                    fontFamily(styles.fontName(glyph))
                }
            },
            isSideways(glyphs),
        )
    }

    // Sideways when the page reports origins and most of these characters have none.
    private fun isSideways(glyphs: IntArray): Boolean {
        if (!readsOrigins || glyphs.isEmpty()) return false
        // This needs a strict majority: 3 of 5 characters is sideways, 2 of 4 is not.
        return glyphs.count { styles.originX(it).isNaN() } * 2 > glyphs.size
    }

    override suspend fun line(rect: RectF, size: Float, parts: List<LineFragment>): ReadingLine? {
        // The band comes from the first part whose rectangle is known and assigned; otherwise -1,
        // which disables band filtering.
        val band = parts.firstNotNullOfOrNull { part -> rectIndex[part.rect]?.let { bandOfRect.getOrNull(it) } } ?: -1
        val glyphs = glyphsInside(rect, band)
        // Vertical lines are never treated as out of order.
        val disordered = !PageLineGeometry.isVertical(rect, size) && isDisordered(glyphs, size)
        val extracted = if (disordered) null else textOf(glyphs, band)

        // Falls back to the parts' text when the characters read as nothing, and to left-to-right
        // order when the characters are out of order.
        val text = if (extracted != null) {
            // When the characters read as nothing, the parts' text is used, and its separators are
            // not kept.
            extracted.text.ifEmpty { parts.joinToString(" ") { it.text } }
        } else {
            visualOrderText(glyphs, size)
        }
        if (text.isEmpty()) return null
        val separators = if (extracted != null && extracted.text.isNotEmpty()) extracted.separators else emptyList()
        val joinsNext = parts.last().joinsNext

        // Without characters, the line carries no style or mapping.
        if (glyphs.isEmpty()) return ReadingLine(rect, text, size.toDouble(), joinsNext)
        val style = page.styleOf(glyphs)

        val order = if (disordered) glyphs.sortedWith(compareBy({ cx[it] }, { it })).toIntArray() else glyphs

        // Records only when the text was built from these characters, one index per text character.
        val records = extracted?.pdfIndex
            ?.takeIf { extracted.text.isNotEmpty() && it.size == text.length && it[0] == glyphs[0] }
            ?.let { LinePdfMap.records(it, extracted.lastIndex) }
        return page.assembled(
            rect, text, style.size ?: size, joinsNext, glyphs, order, style, records, separators)
    }

    // Splits a line after a run-in heading, keeping the split only when both halves read back as
    // the two parts of the whole line's text.
    override suspend fun lines(rect: RectF, size: Float, parts: List<LineFragment>): List<ReadingLine> {
        val whole = line(rect, size, parts) ?: return emptyList()
        val anchors = page.sectionAnchors
        // Without a character mapping, the split position cannot be placed on the page.
        if (anchors.isEmpty() || whole.startCharIndex < 0) return listOf(whole)

        val top = maxOf(whole.rect.top, whole.rect.bottom)
        val split = runInHeadEnd(
            whole.text, top, whole.rect.left, whole.estimatorFontSize, whole.faceRuns, anchors,
        ) ?: return listOf(whole)
        // The split is a text offset. This maps it to a character index, accounting for inserted
        // and omitted text.
        val splitIndex = LinePdfMap.startIndex(
            whole.startCharIndex, split, whole.pdfInserted, whole.pdfOmitted,
        )
        if (splitIndex !in 0 until count) return listOf(whole)
        val edge = styles.left(splitIndex)
        // The first half ends 1.5 units left of the split character. With the one-unit slack in
        // glyphsInside, its reach stops 0.5 short of that character's left edge, so the split
        // character's centre is never taken into the first half.
        val first = line(RectF(rect.left, rect.top, edge - 1.5f, rect.bottom), size, parts)
        val second = line(RectF(edge, rect.top, rect.right, rect.bottom), size, parts)
        // The first half is compared after trimming trailing whitespace, and the second half
        // exactly. Any mismatch keeps the unsplit line.
        if (first == null || second == null
            || first.text != whole.text.substring(0, split).trimEnd()
            || second.text != whole.text.substring(split)
        ) return listOf(whole)
        // The first half no longer joins the next line, since the second half follows it on the
        // same line.
        return listOf(first.copy(joinsNext = false), second)
    }

    // Characters whose centre lies inside the rectangle, give or take one unit, in page order.
    private fun glyphsInside(rect: RectF, band: Int): IntArray {
        // [low, high) covers centres from bottom - 1 to top + 1. This assumes rect.bottom is below
        // rect.top; otherwise the result is empty.
        val low = lowerBound(rect.bottom - 1f)
        val high = upperBound(rect.top + 1f)
        if (low >= high) return IntArray(0)
        val inside = (low until high).filter { slot ->
            val glyph = byCy[slot]
            cx[glyph] >= rect.left - 1f
                && cx[glyph] <= rect.right + 1f
                && ownedBy(glyph, band)
        }
        // Sorting restores page order, which textOf requires.
        return inside.map { byCy[it] }.sorted().toIntArray()
    }

    private fun lowerBound(value: Float): Int {
        var low = 0
        var high = sortedCy.size
        while (low < high) {
            val mid = (low + high) ushr 1
            if (sortedCy[mid] < value) low = mid + 1 else high = mid
        }
        return low
    }

    private fun upperBound(value: Float): Int {
        var low = 0
        var high = sortedCy.size
        while (low < high) {
            val mid = (low + high) ushr 1
            if (sortedCy[mid] <= value) low = mid + 1 else high = mid
        }
        return high
    }

    // A line's text with its separators and, when the text was not collapsed, the character index
    // behind each text character.
    private class LineText(
        val text: String,
        val joinsNext: Boolean,
        val separators: List<PageCharacters.Separator>,
        val pdfIndex: IntArray? = null,
        val lastIndex: Int = -1,
    )

    // Reads the characters in page order; characters in between that are not part of the line
    // become a single space.
    private fun textOf(glyphs: IntArray, band: Int = -1): LineText {
        if (glyphs.isEmpty()) return LineText("", joinsNext = false, separators = emptyList())
        val result = StringBuilder()
        val separators = ArrayList<PageCharacters.Separator>()
        val pdfIndex = ArrayList<Int>()
        var placed = 0
        var pending = false
        // The first whitespace character in the pending gap, which the space is recorded against.
        var separatorCharacter = -1
        // Whether the pending gap consists only of generated characters.
        var pendingOnlyGenerated = true
        var pendingPdfIndex = -1
        // Whether a character of a copy of this band was skipped since the last placed character.
        var movedAside = false

        /**
         * Walks every index from the first to the last character, including characters outside the
         * line. This needs glyphs ascending and distinct, which glyphsInside ensures by sorting.
         */
        for (position in glyphs.first()..glyphs.last()) {
            val painted = styles.unicode(position)
            if (glyphs[placed] == position) {
                // A generated gap across a skipped copy is dropped when the characters nearly touch.
                if (pending && movedAside && pendingOnlyGenerated && pendingPdfIndex >= 0
                    && styles.left(position) - styles.right(pendingPdfIndex) <
                        styles.size(position) * LAYER_TURN_MAX_GAP_EM) pending = false
                movedAside = false
                // No leading space when nothing was written yet.
                if (pending && result.isNotEmpty()) {
                    separators.add(PageCharacters.Separator(result.length, pendingPdfIndex, position,
                        pendingOnlyGenerated))
                    result.append(' ')
                    // The space maps to the first whitespace character in the gap, or else to the
                    // last placed character.
                    pdfIndex.add(if (separatorCharacter >= 0) separatorCharacter else pendingPdfIndex)
                }
                pending = false
                separatorCharacter = -1
                pendingOnlyGenerated = true
                val fragment = page.readAs[position]
                // Every text character written for this character maps back to it.
                val before = result.length
                if (fragment != null) result.append(fragment)
                else PageCharacters.appendCode(result, painted)
                repeat(result.length - before) { pdfIndex.add(position) }
                pendingPdfIndex = position
                placed++
            } else {
                // Hidden characters never open a gap.
                if (page.isHidden(position)) continue
                if (band >= 0 && rectOf[position] >= 0) {
                    val what = bandOfRect[rectOf[position]]
                    if (what >= 0 && bandCopies[band]?.contains(what) == true) {
                        movedAside = true
                        continue
                    }
                }
                val fragment = page.readAs[position]
                // These characters never open a gap.
                if (fragment == "" || painted == 2 || painted == 0xFFFE) continue
                pending = true
                if (separatorCharacter < 0 && painted <= ' '.code) separatorCharacter = position
                if (!styles.isGenerated(position)) pendingOnlyGenerated = false
            }
        }
        val raw = result.toString()
        val text = ReadingLineSource.WHITESPACE.replace(raw, " ").trim()
        val hyphenated = page.hyphenMarkerAfter(glyphs.last())
        val joinsNext = hyphenated != null

        // Collapsing whitespace shifts the text, so the separators and indices no longer fit.
        if (text != raw) return LineText(text, joinsNext, emptyList())
        /**
         * lastIndex is the hyphen marker when there is one, otherwise the last character.
         */
        return LineText(text, joinsNext, separators, pdfIndex.toIntArray(), hyphenated ?: glyphs.last())
    }

    // A line without right-to-left characters is out of order when a character sits clearly left
    // of the one before it.
    private fun isDisordered(glyphs: IntArray, size: Float): Boolean {
        if (glyphs.size > 1 && glyphs.none { DocumentStructureEstimator.isRTL(styles.unicode(it)) }) {
            // With a size of 10, a character counts as out of order when its centre lies more than
            // 3 units left of the previous one. Any right-to-left character turns the test off.
            if ((1 until glyphs.size).any { cx[glyphs[it]] < cx[glyphs[it - 1]] - size * 0.3f }) return true
        }
        return false
    }

    // Reads the characters left to right, putting a space into wide gaps.
    private fun visualOrderText(glyphs: IntArray, size: Float): String {
        val result = StringBuilder()
        var previousRight = Float.NaN
        var previousCode = -1
        // Ties are ordered by character index.
        for (glyph in glyphs.sortedWith(compareBy({ cx[it] }, { it }))) {
            val fragment = page.readAs[glyph]
            val code = fragment?.codePointAt(0) ?: styles.unicode(glyph)
            if (!previousRight.isNaN()) {
                val gap = styles.left(glyph) - previousRight

                // No space between two CJK characters.
                val noSpacesWritten = DocumentStructureEstimator.isCJK(previousCode) &&
                        DocumentStructureEstimator.isCJK(code)
                // With a size of 10, a gap wider than 2.5 units gets a space. The gap runs from
                // the previous right edge to this left edge.
                if (gap > size * 0.25f && !noSpacesWritten) result.append(' ')
            }
            if (fragment != null) result.append(fragment)
            else PageCharacters.appendCode(result, code)
            previousRight = styles.right(glyph)
            previousCode = code
        }
        return result.toString()
    }

    private fun holds(rect: Int, glyph: Int): Boolean {
        val box = rectList[rect]
        // Orientation is normalised. The character must lie wholly inside, with 0.05 of slack on
        // each side.
        val left = minOf(box.left, box.right) - RECT_SLACK
        val right = maxOf(box.left, box.right) + RECT_SLACK
        val bottom = minOf(box.top, box.bottom) - RECT_SLACK
        val top = maxOf(box.top, box.bottom) + RECT_SLACK
        return styles.left(glyph) >= left && styles.right(glyph) <= right
            && styles.bottom(glyph) >= bottom && styles.top(glyph) <= top
    }

    private companion object {
        // Largest gap, in em, across which a generated space next to a skipped copy is dropped.
        const val LAYER_TURN_MAX_GAP_EM = 0.15f

        // Tolerance around a rectangle when testing whether it holds a character.
        const val RECT_SLACK = 0.05f

        // The font name without subset prefix, style suffix or comma part, in lower case.
        fun fontFamily(name: String): String =
            name.substringAfter('+').substringBefore('-').substringBefore(',').lowercase()

    }
}

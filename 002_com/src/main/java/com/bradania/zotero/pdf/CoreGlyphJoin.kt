package com.bradania.zotero.pdf

import com.bradania.zotero.core.CorePageGlyphs
import kotlin.math.abs

/**
 * The joined pdfium→core character view: which character box joins which
 * drawn glyph of the core model, the per-character styling taken from the
 * joined glyphs, and the per-character hidden flags that follow the join.
 * pdfium only supplies the character boxes, fonts, sizes and flags.
 *
 * A character joins an unused glyph within its reach, preferring a glyph of
 * its own font, and among those the first one after the previously joined
 * glyph; a glyph of another font is the fallback.
 */
internal class CoreGlyphJoin private constructor(
    val glyphOfCharacter: IntArray,
    val glyphs: CorePageGlyphs,
    val styles: CharStyles,
    val hidden: BooleanArray?,
) {
    /**
     * Core's artifact kind per character: -1 for a character without a
     * glyph, 1 + the kind's ordinal for an artifact glyph, 0 otherwise.
     * Null when the page has no artifacts at all.
     */
    val artifactOfCharacter: IntArray?

    init {
        val glyphAt = glyphOfCharacter
        // The glyph's artifact kind is looked up only when the page has artifacts.
        artifactOfCharacter = if (glyphs.artifacts.isEmpty()) null else IntArray(glyphAt.size) { i ->
            val g = glyphAt[i]
            when {
                g < 0 -> -1
                else -> glyphs.artifactKind(g)?.let { 1 + it.ordinal } ?: 0
            }
        }
    }

    companion object {
        /** minimum share of characters that must find their glyph to trust the join. */
        const val MIN_MATCHED_SHARE = 0.9

        /** spatial-hash cell; bounds how many glyphs one box can touch. */
        private const val CELL = 4.0

        /** character origins closer than this count as the same place. */
        private const val SAME_PLACE = 0.01

        /** baseline x-direction above which a glyph counts as upright. */
        private const val UPRIGHT = 0.999

        /** fraction of an em above the baseline a turned glyph of an unknown font climbs to. */
        private const val TURNED_ROW_ABOVE = 0.75

        /** fraction of an em below the baseline a turned glyph of an unknown font descends to. */
        private const val TURNED_ROW_BELOW = 0.25

        /** height of a turned row's middle above the baseline, in em. */
        private const val TURNED_ROW_MIDDLE = 0.25

        /** trait bits of which an upright glyph must carry none for [canReportDropped]. */
        private const val NEVER_DROPPED = 61

        /** margin around a turned glyph's box when matching characters to it. */
        private const val TURNED_SLACK = 0.5

        /** A text box's reach around its origin: a tenth of its size, at least half a point. */
        fun reach(size: Double): Double = maxOf(0.5, 0.1 * size)

        /** The listed space characters, plus whatever Java counts as whitespace. */
        fun isSpaceCharacter(u: Int): Boolean = when (u) {
            in 0x9..0xD, 0x20, 0x85, 0xA0, 0x1680, in 0x2000..0x200A,
            0x2028, 0x2029, 0x202F, 0x205F, 0x3000 -> true
            else -> Character.isWhitespace(u)
        }

        /** ZERO WIDTH SPACE/NON-JOINER/JOINER, WORD JOINER, ZERO WIDTH NO-BREAK. */
        fun isZeroWidth(u: Int): Boolean =
            u in 0x200B..0x200D || u == 0x2060 || u == 0xFEFF

        /** Drops a subset tag of six capital letters and a '+' ("ABCDEF+") from a font name. */
        fun withoutSubsetTag(name: String): String =
            if (name.length > 7 && name[6] == '+' && (0 until 6).all { name[it] in 'A'..'Z' })
                /**
                 * Needs more than seven characters, so a bare "ABCDEF+" keeps its tag.
                 */
                name.substring(7) else name

        /**
         * Join a page's character boxes to the core model's drawn glyphs.
         * Returns null when they cannot be trusted: a truncated or empty glyph
         * stream, or fewer than [MIN_MATCHED_SHARE] of the placed visible
         * characters found their glyph.
         */
        fun of(pdfium: CharStyles, glyphs: CorePageGlyphs): CoreGlyphJoin? {
            // A truncated stream could leave characters with no glyph to join, so the whole join
            // is refused.
            if (glyphs.truncated || glyphs.count == 0) return null
            val count = pdfium.count
            val join = glyphOfCharacter(
                count,
                x = { pdfium.originX(it).toDouble() }, y = { pdfium.originY(it).toDouble() },
                size = { pdfium.size(it).toDouble() },
                font = pdfium::fontName, made = pdfium::isGenerated,
                glyphCount = glyphs.count, glyphX = glyphs::originX,
                glyphY = glyphs::originY, glyphFont = glyphs::fontName,
                isSpace = { isSpaceCharacter(pdfium.unicode(it)) },
                // trait 8: a blank glyph
                isBlank = { u -> glyphs.has(u, 8) },
                // zero-width characters may only join blank glyphs
                isInkless = { isZeroWidth(pdfium.unicode(it)) },
            )
            var joinable = 0
            var joined = 0
            for (i in 0 until count) {
                if (pdfium.isGenerated(i)) continue
                if (pdfium.originX(i).isNaN() || pdfium.originY(i).isNaN()) continue
                val u = pdfium.unicode(i)
                // Control characters, spaces and zero-width characters are left out of the share,
                // since they often have no drawn glyph.
                if (u <= 0x20 || isSpaceCharacter(u) || isZeroWidth(u)) continue
                joinable++
                if (join[i] >= 0) joined++
            }
            // For example, 100 joinable characters need at least 90 joined; a page with nothing
            // joinable is untrusted rather than trivially matched.
            if (joinable == 0 || joined < MIN_MATCHED_SHARE * joinable) return null
            // Turned glyphs are joined only after the share check, so that check counts the
            // origin-based join alone.
            joinTurned(pdfium, glyphs, join)
            // font names, sizes and baselines come from the joined glyphs
            val styles = facesOf(pdfium, join, glyphs)
            val off = offThePaper(glyphs)
            // 0 = no glyph, -1 = glyph off the paper, 1 = glyph on the paper
            val word = IntArray(count) { i ->
                val g = join[i]
                when {
                    g < 0 -> 0
                    // A glyph off the paper marks its character with -1 in word.
                    off[g] -> -1
                    else -> 1
                }
            }
            // trait 2 of the joined glyph
            val xObject = BooleanArray(count) { i ->
                val g = join[i]
                g >= 0 && glyphs.has(g, 2)
            }
            return CoreGlyphJoin(join, glyphs, styles,
                hidden = HiddenGlyphs.ofWords(styles, word, xObject))
        }

        /**
         * Joins each character to an unused glyph near its origin, looked up
         * through a spatial hash of the glyphs; -1 where none is found.
         */
        fun glyphOfCharacter(
            count: Int,
            x: (Int) -> Double,
            y: (Int) -> Double,
            size: (Int) -> Double,
            font: (Int) -> String,
            made: (Int) -> Boolean,
            glyphCount: Int,
            glyphX: (Int) -> Double,
            glyphY: (Int) -> Double,
            glyphFont: (Int) -> String,
            isSpace: (Int) -> Boolean,
            isBlank: (Int) -> Boolean,
            isInkless: (Int) -> Boolean,
        ): IntArray {
            val grid = HashMap<Long, MutableList<Int>>()
            for (g in 0 until glyphCount) {
                val gx = glyphX(g)
                val gy = glyphY(g)
                if (!gx.isFinite() || !gy.isFinite()) continue
                grid.getOrPut(cellKey(
                    kotlin.math.floor(gx / CELL).toLong(),
                    kotlin.math.floor(gy / CELL).toLong(),
                )) { ArrayList(2) }.add(g)
            }
            val used = BooleanArray(glyphCount)
            val join = IntArray(count) { -1 }
            var lastGlyph = -1
            var lastX = Double.NaN
            var lastY = Double.NaN

            for (i in 0 until count) {
                val cx = x(i)
                val cy = y(i)
                if (made(i) || !cx.isFinite() || !cy.isFinite()) {
                    lastX = Double.NaN
                    continue
                }
                val own = withoutSubsetTag(font(i))
                val inkless = isInkless(i)
                val space = inkless || isSpace(i)

                // lastX is NaN after any unplaced or unjoined character, so only a character
                // directly following a joined one can take this path.
                if (!lastX.isNaN() && lastGlyph >= 0 &&
                    abs(lastX - cx) < SAME_PLACE && abs(lastY - cy) < SAME_PLACE
                ) {
                    // A character at the previous character's origin takes
                    // another unused glyph at the previous glyph's place; if
                    // there is none it shares the previous glyph, unless it
                    // is inkless.
                    val ligature = glyphOfCharacterBest(grid, used, glyphX, glyphY, isBlank, lastGlyph, glyphFont,
                        glyphX(lastGlyph), glyphY(lastGlyph), SAME_PLACE, own, space, inkless)
                    if (ligature < 0) {
                        // A non-inkless character with no spare glyph at the previous place shares
                        // the previous glyph without marking anything used, so several characters
                        // can point at one glyph; an inkless one stays unjoined.
                        if (!inkless) join[i] = lastGlyph
                        continue
                    }
                    used[ligature] = true
                    join[i] = ligature
                    // lastX and lastY stay at the first character's origin, so a run of three or
                    // more characters at one place keeps taking glyphs at that place.
                    lastGlyph = ligature
                    continue
                }
                // A missing or non-positive size counts as 10, giving a reach of 1; for example a
                // 30-point character reaches 3 and a 3-point one reaches 0.5.
                val s = size(i).let { nominal -> if (nominal > 0.0) nominal else 10.0 }
                val g = glyphOfCharacterBest(grid, used, glyphX, glyphY, isBlank, lastGlyph, glyphFont,
                    cx, cy, reach(s), own, space, inkless)
                if (g < 0) {
                    lastX = Double.NaN
                    continue
                }
                used[g] = true
                join[i] = g
                lastGlyph = g
                lastX = cx
                lastY = cy
            }
            return join
        }

        /** Second pass: characters without an origin are matched, by the
         *  centre of their box, to unused turned glyphs whose rotated row
         *  box contains that centre. */
        private fun joinTurned(pdfium: CharStyles, glyphs: CorePageGlyphs, join: IntArray) {
            // Written as a negated comparison so a NaN baseline direction also counts as turned.
            val turned = (0 until glyphs.count).filter { g -> !(glyphs.baselineDx(g) > UPRIGHT) &&
                glyphs.originX(g).isFinite() && glyphs.originY(g).isFinite() }
            if (turned.isEmpty()) return
            val used = BooleanArray(glyphs.count)
            // Glyphs taken by the first pass stay unavailable here.
            for (g in join) if (g >= 0) used[g] = true
            val box = HashMap<Int, DoubleArray>(turned.size * 2)
            for (g in turned) {
                val font = glyphs.fonts.getOrNull(glyphs.font(g))
                val s = glyphs.size(g)
                val above = (font?.above ?: TURNED_ROW_ABOVE) * s
                val below = (font?.below ?: TURNED_ROW_BELOW) * s
                val bx = glyphs.baselineDx(g); val by = glyphs.baselineDy(g)
                val adv = glyphs.advance(g)
                val ox = glyphs.originX(g); val oy = glyphs.originY(g)
                // the four corners of the rotated row band (-below .. above)
                // over the advance bound the box.
                val px = doubleArrayOf(ox - by * -below, ox + bx * adv - by * -below,
                    ox - by * above, ox + bx * adv - by * above)
                val py = doubleArrayOf(oy + bx * -below, oy + by * adv + bx * -below,
                    oy + bx * above, oy + by * adv + bx * above)
                box[g] = doubleArrayOf(
                    px.min() - TURNED_SLACK, py.min() - TURNED_SLACK,
                    px.max() + TURNED_SLACK, py.max() + TURNED_SLACK,
                    // centre of the glyph's row box
                    ox + bx * adv / 2 - by * (above - below) / 2,
                    oy + by * adv / 2 + bx * (above - below) / 2)
            }

            val pairs = ArrayList<TurnedPair>()
            val count = pdfium.count
            for (i in 0 until count) {
                // Only characters without an origin are tried; a character with an origin that
                // found no glyph is left unjoined.
                if (join[i] >= 0 || pdfium.isGenerated(i) || !pdfium.originX(i).isNaN()) continue
                val u = pdfium.unicode(i)
                if (u <= 0x20 || isSpaceCharacter(u)) continue
                val left = pdfium.left(i); val right = pdfium.right(i)
                val bottom = pdfium.bottom(i); val top = pdfium.top(i)
                // Empty, inverted or NaN boxes are skipped, since every comparison with NaN is
                // false.
                if (!(right > left && top > bottom)) continue
                val cx = (left + right) / 2; val cy = (bottom + top) / 2
                val own = withoutSubsetTag(pdfium.fontName(i))
                for (g2 in turned) {
                    if (used[g2] || glyphs.has(g2, 8)) continue
                    val b = box.getValue(g2)
                    if (cx < b[0] || cx > b[2] || cy < b[1] || cy > b[3]) continue
                    val bx = glyphs.baselineDx(g2); val by = glyphs.baselineDy(g2)
                    val s = glyphs.size(g2).let { if (it > 0) it else 10.0 }
                    val half = glyphs.advance(g2) / 2
                    // distance along the baseline from the glyph's middle,
                    // then the offset perpendicular to it.
                    val along = (cx - glyphs.originX(g2)) * bx +
                        (cy - glyphs.originY(g2)) * by - half
                    val across = -(cx - glyphs.originX(g2)) * by +
                        (cy - glyphs.originY(g2)) * bx
                    val off = Math.hypot(
                        maxOf(0.0, abs(along) - half),
                        // row band without the slack
                        maxOf(0.0, across - TURNED_ROW_ABOVE * s, -TURNED_ROW_BELOW * s - across))
                    pairs += TurnedPair(i, g2, own = glyphs.fontName(g2) == own,
                        off = off, distance = Math.hypot(along, across - TURNED_ROW_MIDDLE * s))
                }
            }
            // the character's own font first, then closeness.
            pairs.sortWith(compareBy<TurnedPair>(
                { !it.own }, { it.off }, { it.distance },
                { it.glyph }, { it.character }))
            for (p in pairs) {
                if (join[p.character] >= 0 || used[p.glyph]) continue
                used[p.glyph] = true
                join[p.character] = p.glyph
            }
        }

        private class TurnedPair(
            val character: Int, val glyph: Int, val own: Boolean,
            val off: Double, val distance: Double)

        /** Whether any upright glyph carries none of the [NEVER_DROPPED] traits. */
        fun canReportDropped(glyphs: CorePageGlyphs): Boolean =
            (0 until glyphs.count).any { g ->
                glyphs.baselineDx(g) > UPRIGHT &&
                    glyphs.traits(g) and NEVER_DROPPED == 0
            }

    /** A rotation (negative counts as none) that is a multiple of four, and [canReportDropped]. */
    fun holdsUnits(glyphs: CorePageGlyphs, rotation: Int?): Boolean =
        (rotation?.takeIf { it >= 0 } ?: 0) % 4 == 0 && canReportDropped(glyphs)

    /** Which glyphs are off the paper. When more non-blank glyphs are off
     *  the paper without trait 4 than are on it, only those with trait 4
     *  stay off. */
    fun offThePaper(glyphs: CorePageGlyphs): BooleanArray {
        val n = glyphs.count
        // Trait 4 always marks a glyph off the paper and is never cleared below.
        val off = BooleanArray(n) { isOffThePaper(glyphs, it) }
        var exposedArtifacts = 0
        var inPaperDrawnGlyphs = 0
        for (i in 0 until n) {
            // Blank glyphs count on neither side.
            if (glyphs.has(i, 8)) continue
            if (!off[i]) {
                inPaperDrawnGlyphs++
            } else if (!glyphs.has(i, 4)) {
                exposedArtifacts++
            }
        }
        // When unmarked off-paper glyphs outnumber those on the paper, the test for them is
        // treated as unreliable and they are all put back on the paper.
        if (exposedArtifacts > inPaperDrawnGlyphs) {
            for (i in 0 until n) {
                if (off[i] && !glyphs.has(i, 4)) off[i] = false
            }
        }
        return off
    }

    private fun isOffThePaper(glyphs: CorePageGlyphs, i: Int): Boolean {
            if (glyphs.has(i, 4)) return true
            // Only glyphs with trait 1 and without trait 64 get the picture test; every other
            // glyph without trait 4 is on the paper.
            if (!glyphs.has(i, 1) || glyphs.has(i, 64)) return false
            // on the paper only when the glyph's midpoint lies on a picture,
            // give or take a point.
            val mx = glyphs.originX(i) + glyphs.baselineDx(i) * glyphs.advance(i) / 2
            val my = glyphs.originY(i) + glyphs.baselineDy(i) * glyphs.advance(i) / 2
            val pictures = glyphs.pictures
            // pictures holds x, y, w, h per picture; a trailing partial group is ignored.
            for (k in 0 until pictures.size / 4) {
                val x = pictures[k * 4]; val y = pictures[k * 4 + 1]
                val w = pictures[k * 4 + 2]; val h = pictures[k * 4 + 3]
                // Negative widths or heights are allowed, so each side is taken by min and max;
                // the upper bound is exclusive.
                if (mx >= minOf(x, x + w) - 1 && mx < maxOf(x, x + w) + 1 &&
                    my >= minOf(y, y + h) - 1 && my < maxOf(y, y + h) + 1) return false
            }
            return true
        }

        /** Styles whose font names, sizes and baselines follow the joined glyphs. */
        private fun facesOf(
            pdfium: CharStyles, glyphOf: IntArray, glyphs: CorePageGlyphs,
        ): CharStyles {
            // The copy keeps the caller's styles unchanged; each character owns 11 values.
            val values = pdfium.values.copyOf()
            val faceNames = ArrayList<String>()
            val faceFlags = ArrayList<Int>()
            val faces = HashMap<Pair<String, Int>, Int>()
            for (i in 0 until pdfium.count) {
                val g = glyphOf[i]
                // The glyph's font name is used as given, while pdfium's name has its subset tag
                // dropped.
                val name = if (g >= 0) glyphs.fontName(g) else withoutSubsetTag(pdfium.fontName(i))
                // Faces are keyed by name and pdfium flags, so one name with different flags gives
                // separate faces.
                val face = faces.getOrPut(Pair(name, pdfium.flags(i))) {
                    faceNames.add(name); faceFlags.add(pdfium.flags(i)); faceNames.size - 1
                }
                values[i * 11 + 5] = face.toDouble()
                // a finite, positive glyph size replaces pdfium's.
                if (g >= 0) {
                    val size = glyphs.size(g)
                    if (size.isFinite() && size > 0) values[i * 11 + 4] = size
                    // placed characters take the glyph's baseline.
                    if (!pdfium.originX(i).isNaN() && !pdfium.originY(i).isNaN())
                        // Characters without an origin keep pdfium's baseline even when joined to
                        // a turned glyph.
                        values[i * 11 + 9] = glyphs.originY(g)
                }
            }
            return CharStyles(values, faceNames.toTypedArray(), faceFlags.toIntArray())
        }

        /**
         * Two cell indices fold into one key; distinct cells can share a key, which costs only
         * extra candidates because every candidate is rechecked against the exact reach.
         */
        private fun cellKey(cx: Long, cy: Long): Long = cx * 1_000_003L + cy

        private fun glyphOfCharacterBest(
            grid: Map<Long, List<Int>>,
            used: BooleanArray,
            glyphX: (Int) -> Double,
            glyphY: (Int) -> Double,
            isBlank: (Int) -> Boolean,
            lastGlyph: Int,
            glyphFont: (Int) -> String,
            cx: Double,
            cy: Double,
            r: Double,
            own: String,
            space: Boolean,
            inkless: Boolean,
        ): Int {
            var bestAny = -1
            var bestAfterAny = -1
            var bestOwn = -1
            var bestAfterOwn = -1

            // Every cell the square of side 2r around the origin touches is visited; with CELL 4
            // and a reach of 1 that is at most 2 by 2 cells.
            val x0 = kotlin.math.floor((cx - r) / CELL).toLong()
            val x1 = kotlin.math.floor((cx + r) / CELL).toLong()
            for (x in x0..x1) {
                val y0 = kotlin.math.floor((cy - r) / CELL).toLong()
                val y1 = kotlin.math.floor((cy + r) / CELL).toLong()
                for (y in y0..y1) {
                    val cell = grid[cellKey(x, y)] ?: continue
                    for (g in cell) {
                        if (used[g] || abs(glyphX(g) - cx) > r ||
                            abs(glyphY(g) - cy) > r ||
                            !space && isBlank(g) || inkless && !isBlank(g)
                        ) continue
                        // Glyph indices follow drawing order, so the lowest index past the
                        // previous joined glyph keeps characters in stream order; the lowest index
                        // overall is the fallback when nothing later is in reach.
                        if (g > lastGlyph && (bestAfterAny < 0 || g < bestAfterAny)) bestAfterAny = g
                        if (bestAny < 0 || g < bestAny) bestAny = g
                        if (glyphFont(g) == own) {
                            if (g > lastGlyph && (bestAfterOwn < 0 || g < bestAfterOwn)) bestAfterOwn = g
                            if (bestOwn < 0 || g < bestOwn) bestOwn = g
                        }
                    }
                }
            }

            // An own-font glyph anywhere in reach beats a later glyph of another font.
            return when {
                bestAfterOwn >= 0 -> bestAfterOwn
                bestOwn >= 0 -> bestOwn
                bestAfterAny >= 0 -> bestAfterAny
                else -> bestAny
            }
        }

    }
}

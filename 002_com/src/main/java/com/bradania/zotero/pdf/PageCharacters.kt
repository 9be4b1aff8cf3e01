package com.bradania.zotero.pdf

import android.graphics.RectF
import com.bradania.zotero.core.CoreArtifact
import com.bradania.zotero.reading.FaceClass
import com.bradania.zotero.reading.FaceRun
import com.bradania.zotero.reading.InlineMathRules
import com.bradania.zotero.reading.InlineScriptRules
import com.bradania.zotero.reading.LineGlyphs
import com.bradania.zotero.reading.SectionAnchor
import com.bradania.zotero.reading.keyWithLargestValue
import com.bradania.zotero.reading.runInHeadEnd
import kotlin.Pair
import kotlin.comparisons.compareBy
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import com.bradania.mendeley.pdf.TexMathCodes

/** Substrings of font names that mark a bold face. */
val BOLD_FONT_MARKERS = listOf("bold", "cmbx", "sfbx", "cmssbx", "medi", "black", "heavy")

/**
 * The baseline most glyphs sit on, given each glyph as its baseline and size, binned to quarter units.
 * Null when no glyph has a baseline.
 */
internal fun mostCommonBaseline(glyphs: List<Pair<Float, Float>>): Float? = glyphs
    .mapNotNull { (bottom, size) ->
        if (bottom.isNaN()) {
            // Glyphs without a position have no baseline to vote for.
            null
        } else {
            // Binning by quarter units lets baselines within an eighth of a unit vote together, so
            // 12.1 and 12.2 both land in bin 49 and report 12.25.
            Math.round(bottom * 4) to (bottom to size.coerceAtLeast(0f))
        }
    }.groupBy({ it.first }, { it.second })
    // Most glyphs win, then the larger glyph size, then the lower baseline.
    .maxWithOrNull(compareBy({ it.value.size }, { it.value.maxOf { (_, size) -> size } }, { -it.key }))
    ?.let { it.key / 4f }

/** The type size of a character box, taking its height as 1.2 times the size. */
internal fun nominalSize(rect: RectF): Float = (rect.top - rect.bottom) / 1.2f

/**
 * The characters of one page, read for line assembly: `CharStyles` plus the
 * optional hidden / artifact / glyph masks. Builds `ReadingLine`s with their
 * style, math runs, inline script runs, face runs and glyph records.
 */
internal class PageCharacters(
    val styles: CharStyles,
    /** Characters left out of `shown`. Null = nothing hidden. */
    val hidden: BooleanArray?,
    /** Per character: -1 = no entry; 0 = not an artifact; otherwise the
     * `CoreArtifact.Kind.entries` ordinal + 1. Null disables artifact tagging. */
    private val artifactOfCharacter: IntArray? = null,
    /** Section anchors used to split run-in heads off their lines. Empty = no split. */
    val sectionAnchors: List<SectionAnchor> = emptyList(),
    /** Per character: its glyph index, or -1. Null = no line glyph records. */
    private val glyphOfCharacter: IntArray? = null,
) {
    val count: Int = styles.count

    /**
     * Text substituted for each character: decoded text for stand-in glyphs of
     * TeX math fonts, `""` for the OMS marks that read as nothing, or null where
     * the character's own code is read.
     */
    val readAs: Array<String?> = arrayOfNulls(count)

    /**
     * readAs must be filled before anything else reads it: shown, characterText, glyphMap and
     * baseline all consult it, and shown is lazy, so it is first computed after this runs.
     */
    init {
        readTexMathCodes()
    }

    /** Characters to assemble lines from: not hidden, with readable text (a
     * non-empty substitution, or a code above 32 other than U+FFFE), and a box
     * of positive width and height. */
    val shown: IntArray by lazy {
        IntArray(count) { it }.filter { i ->
            if (isHidden(i)) return@filter false
            val unicode = styles.unicode(i)
            // An empty substitution hides the character even when its own code is printable; a
            // null one falls back to the code test.
            val shows = readAs[i]?.isNotEmpty()
                ?: (unicode > 32 && unicode != 0xFFFE)
            shows &&
                styles.right(i) > styles.left(i) &&
                styles.top(i) > styles.bottom(i)
        }.toIntArray()
    }

    /**
     * Font id → face class, classified once per page from how many shown
     * characters each font sets.
     */
    private val faceOfFont: Array<FaceClass> by lazy {
        val fonts = styles.fontNames.toList()
        val areaIntegers = IntArray(fonts.size)
        for (i in shown) {
            val fontId = styles.fontId(i)
            // Font ids outside fontNames are not counted and later map to UNKNOWN.
            if (fontId in areaIntegers.indices) {
                areaIntegers[fontId]++
            }
        }
        FaceClass.classes(fonts, areaIntegers)
    }

    /** The line's dominant style, voted over `inside`. */
    fun styleOf(inside: IntArray): LineStyle = LineStyle.vote(styles, inside)

    /**
     * Substitutes readable text for stand-in characters set in TeX math fonts,
     * by the encoding the font name implies.
     *
     * The OMS marks 54 (the `\not` slash) and 55 (the `\mapstochar` bar) read as
     * nothing themselves: the slash negates the neighbouring glyph whose centre
     * lies within half a size of its own, and the bar turns a `→` that follows
     * closely into `↦`.
     */
    private fun readTexMathCodes() {
        var marks: ArrayList<Int>? = null
        for (i in 0 until count) {
            if (!styles.isStandIn(i)) continue
            val encoding = TexMathCodes.encodingOf(styles.fontName(i)) ?: continue
            val code = styles.unicode(i)
            val text = TexMathCodes.text(encoding, code) ?: continue
            readAs[i] = text
            if (encoding == TexMathCodes.Encoding.OMS && (code == 54 || code == 55)) {
                (marks ?: ArrayList<Int>().also { marks = it }).add(i)
            }
        }
        // Marks are resolved only after every substitution is in place, so the neighbour's text
        // read by characterText is already decoded.
        val found = marks ?: return
        for (i in found) {
            val negation = styles.unicode(i) == 54
            // The mark itself reads as nothing, even when no neighbour takes it up.
            readAs[i] = ""
            // A size of zero or below falls back to the box height, so the distance limits still
            // scale with the glyph.
            val size = styles.size(i).takeIf { it > 0f } ?: (styles.top(i) - styles.bottom(i))
            val middle = (styles.left(i) + styles.right(i)) / 2
            // The following character is tried before the preceding one; break stops after the
            // first neighbour changed.
            for (j in intArrayOf(i + 1, i - 1)) {
                if (j !in 0 until count) continue
                val text = characterText(j) ?: continue
                if (negation) {
                    // Written as not-greater so a NaN distance still counts as close. With size 10
                    // and middle 100, a neighbour centred at 104 is negated; one at 106 is not.
                    if (!(abs((styles.left(j) + styles.right(j)) / 2 - middle) > size * 0.5f)) {
                        readAs[j] = TexMathCodes.negated(text)
                        break
                    }
                } else if (j == i + 1 && text == "\u2192" &&
                    !(styles.left(j) - styles.right(i) > size * 0.3f)
                ) {
                    readAs[j] = "\u21a6"
                    break
                }
            }
        }
    }

    fun isHidden(i: Int): Boolean = hidden?.get(i) ?: false

    private fun faceOf(i: Int): FaceClass =
        faceOfFont.getOrElse(styles.fontId(i)) { FaceClass.UNKNOWN }

    /** Face class of the line's first mapped unit (within its first four units),
     * of its last mapped unit, and the runs of one face across the line. */
    private fun lineFaces(text: String, order: IntArray): Triple<FaceClass, FaceClass, List<FaceRun>> {
        val glyphAt = glyphMap(text, order)
            ?: return Triple(FaceClass.UNKNOWN, FaceClass.UNKNOWN, emptyList())
        // Only the first four units are searched, so a line opening with several unmapped spaces
        // reports UNKNOWN.
        val first = (0 until min(4, glyphAt.size)).firstOrNull { glyphAt[it] >= 0 }
            ?.let { faceOf(glyphAt[it]) } ?: FaceClass.UNKNOWN
        val last = glyphAt.lastOrNull { it >= 0 }?.let { faceOf(it) } ?: FaceClass.UNKNOWN
        val runs = ArrayList<FaceRun>()
        for (unit in glyphAt.indices) {
            val glyph = glyphAt[unit]
            if (glyph < 0) continue
            val face = faceOf(glyph)
            // A new run opens only when the face changes, so unmapped units never break a run.
            if (runs.lastOrNull()?.face != face) {
                runs.add(FaceRun(unit, face))
            }
        }
        return Triple(first, last, runs)
    }

    /** Text of one character: its substitution, or its own code. Null for an
     * empty substitution, control codes and spaces, U+FFFE and the hyphen
     * marker U+0002. */
    fun characterText(i: Int): String? {
        readAs[i]?.let { return it.ifEmpty { null } }
        val unicode = styles.unicode(i)
        return if (unicode <= 32 || unicode == 0xFFFE || unicode == 2) {
            null
        } else {
            buildString { appendCode(this, unicode) }
        }
    }

    /** Assemble one line from its text, characters and style. `records` carries
     * the line's two record lists. */
    fun assembled(
        rect: RectF,
        text: String,
        size: Float,
        joinsNext: Boolean,
        inside: IntArray,
        order: IntArray,
        style: LineStyle,
        records: Pair<List<Int>, List<Int>>?,
        separators: List<Separator>,
    ): ReadingLine {
        // lines without math fonts skip the mapping unless a suspect scalar shows up
        val runs =
            if (style.mathRatio == 0f && text.none { InlineMathRules.isSuspectScalar(it.code) }) {
                // An empty list here means no math runs; mathRuns is skipped entirely.
                emptyList()
            } else {
                mathRuns(text, order, size, rect)
            }
        val baseline = baseline(inside)
        val lineFaces = lineFaces(text, order)
        val (inlineScriptRunsValue, lineScriptsValue) =
            scriptRuns(text, order, inside, size, baseline, separators)
        return ReadingLine(
            rect,
            text,
            size.toDouble(),
            joinsNext,
            startCharIndex = inside[0],
            fontName = style.fontName,
            isBold = style.isBold,
            mathFontRatio = style.mathRatio,
            significantSizes = style.significantSizes,
            mathRuns = runs,
            scriptRuns = inlineScriptRunsValue,
            baseline = baseline,
            pdfInserted = records?.first.orEmpty(),
            pdfOmitted = records?.second.orEmpty(),
            labelFace = lineFaces.first,
            endFace = lineFaces.second,
            faceRuns = lineFaces.third,
            artifact = artifactOf(inside, text),
            glyphs = lineGlyphs(text, order),
            scripts = lineScriptsValue,
        )
    }

    /** The glyph index of each text unit, through `glyphOfCharacter`; spaces and
     * unmapped units carry -1. Null when no unit maps to a glyph. */
    private fun lineGlyphs(text: String, order: IntArray): LineGlyphs? {
        val byCharacter = glyphOfCharacter ?: return null
        val glyphAt = glyphMap(text, order) ?: return null
        var any = false
        val glyphs = IntArray(text.length) { t ->
            val glyph = glyphAt[t]
            if (glyph >= 0 && !CoreGlyphJoin.isSpaceCharacter(text[t].code)) {
                byCharacter.getOrElse(glyph) { -1 }.also { if (it >= 0) any = true }
            } else {
                -1
            }
        }
        return if (any) LineGlyphs(glyphs) else null
    }

    /**
     * Splits a line that starts with a run-in section head into head and rest,
     * when `read` rebuilds both at the cut and their texts match it. Otherwise
     * the line stays whole.
     */
    inline fun splitAtRunInHead(
        whole: ReadingLine,
        read: (Int) -> Pair<ReadingLine?, ReadingLine?>?,
    ): List<ReadingLine> {
        // A negative startCharIndex marks a line with no character behind it, which cannot be
        // rebuilt at a cut.
        if (sectionAnchors.isEmpty() || whole.startCharIndex < 0) return listOf(whole)
        // The larger of top and bottom is taken so the row top holds whichever way the rect is
        // oriented.
        val rowTop = max(whole.rect.top, whole.rect.bottom)
        val end = runInHeadEnd(
            whole.text, rowTop, whole.rect.left, whole.estimatorFontSize,
            whole.faceRuns, sectionAnchors,
        ) ?: return listOf(whole)
        val (head, tail) = read(end) ?: return listOf(whole)
        // The head is compared with its trailing space trimmed, while the tail must match the rest
        // exactly, space included.
        val split = head != null && tail != null &&
            head.text == whole.text.substring(0, end).trimEnd() &&
            tail.text == whole.text.substring(end)
        // The head no longer joins the next line, so it stays a line of its own.
        return if (split) listOf(head!!.copy(joinsNext = false), tail!!) else listOf(whole)
    }

    /** The line's artifact kind: every character with an entry is tagged as an
     * artifact, those characters make up at least half of the line's
     * non-whitespace characters, and the kind is the first tagged one's. Null
     * otherwise. */
    private fun artifactOf(inside: IntArray, text: String): CoreArtifact.Kind? {
        val byCharacter = artifactOfCharacter ?: return null
        var marked = 0    // characters with an entry, tagged or not
        var tagged = 0    // characters carrying an artifact code
        var first = -1
        for (i in inside) {
            // Characters past the end of the array count as having no entry.
            val kind = if (i in byCharacter.indices) byCharacter[i] else -1
            if (kind < 0) continue  // no entry for this character
            marked++
            if (kind > 0) {
                tagged++
                if (first < 0) first = kind
            }
        }
        val characters = text.count { !it.isWhitespace() }
        // With 2 marked characters among 4 non-whitespace ones the line is eligible, since 2 * 2
        // >= 4; with 1 it is not.
        val eligible = marked * 2 >= characters
        // tagged == marked demands that every marked character is an artifact; one entry of 0
        // clears the whole line.
        return if (first >= 0 && tagged == marked && eligible) CoreArtifact.Kind.entries[first - 1] else null
    }

    /**
     * The index of a hyphen marker (U+0002) within `HYPHEN_MARKER_REACH`
     * characters after `last`, with only spaces in between. Reads the raw
     * character stream, since `shown` drops the marker. Null when no marker
     * follows.
     */
    fun hyphenMarkerAfter(last: Int): Int? {
        // With HYPHEN_MARKER_REACH 3 and last 10, positions 11 to 13 are searched, clipped to the
        // page's last character.
        val lastMarkable = minOf(count - 1, last + HYPHEN_MARKER_REACH)
        var j = last + 1
        while (j <= lastMarkable) {
            when (styles.unicode(j)) {
                2 -> return j
                // the marker may sit past spaces; any other glyph ends the hunt
                ' '.code -> if (j == lastMarkable) return null
                else -> return null
            }
            j++
        }
        return null
    }

    /** Runs of inline math in the line, each boxed by its glyphs and at least
     * the line's own height. */
    private fun mathRuns(text: String, order: IntArray, dominantSize: Float, rect: RectF): List<MathRun> {
        val glyphAt = glyphMap(text, order) ?: return emptyList()
        val isMath = BooleanArray(text.length) {
            glyphAt[it] >= 0 && isMathFace(styles.fontName(glyphAt[it]))
        }
        val isSmall = BooleanArray(text.length) {
            // A character counts as small at no more than three quarters of the dominant size: 7.5
            // or less against 10.
            glyphAt[it] >= 0 && styles.size(glyphAt[it]).let { s -> s > 0f && s <= dominantSize * 0.75f }
        }
        return InlineMathRules.runRanges(text, isMath, isSmall).mapNotNull { (start, length) ->
            val glyphs = (start until start + length).map { glyphAt[it] }.filter { it >= 0 }
            if (glyphs.isEmpty()) return@mapNotNull null
            val left = glyphs.minOf { styles.left(it) }
            val right = glyphs.maxOf { styles.right(it) }
            // Top and bottom are widened to cover the line rect whatever its orientation, so a run
            // is never shorter than its line.
            val top = max(max(rect.top, rect.bottom), glyphs.maxOf { styles.top(it) })
            val bottom = min(min(rect.top, rect.bottom), glyphs.minOf { styles.bottom(it) })
            // Negated tests drop runs with an empty or NaN box.
            if (!(right <= left) && !(top <= bottom)) MathRun(start, length, left, top, right, bottom) else null
        }
    }

    /** The line's most common origin Y, leaving out characters that read as nothing. */
    private fun baseline(inside: IntArray): Float? =
        mostCommonBaseline(
            inside.filter { readAs[it] != "" }.map { styles.originY(it) to styles.size(it) },
        )

    /** Inline sub/superscript runs of the line. Separator spaces that fall between
     * a script and its base are passed on for the script model; without any, the
     * plain runs come back with no line scripts. */
    private fun scriptRuns(
        text: String,
        order: IntArray,
        inside: IntArray,
        dominantSize: Float,
        baseline: Float?,
        separators: List<Separator>,
    ): Pair<List<InlineScriptRules.Run>, InlineScriptRules.LineScripts?> {
        if (baseline == null || dominantSize <= 0f) return emptyList<InlineScriptRules.Run>() to null
        // Sizes up to 0.82 of the dominant size may be scripts: 8.2 or less against 10.
        val limit = dominantSize * 0.82
        // no small characters: nothing can be a script
        if (inside.none { styles.size(it).let { s -> s > 0f && s <= limit } }) {
            return emptyList<InlineScriptRules.Run>() to null
        }
        val glyphAt = glyphMap(text, order) ?: return emptyList<InlineScriptRules.Run>() to null
        val sizes = DoubleArray(text.length)
        val rises = DoubleArray(text.length)
        for (u in text.indices) {
            val g = glyphAt[u]
            // Unmapped units keep size 0 and rise 0.
            if (g < 0) continue
            val y = styles.originY(g)
            if (y.isNaN()) continue
            sizes[u] = styles.size(g).toDouble()
            rises[u] = y.toDouble() - baseline
        }
        val dominant = dominantSize.toDouble()

        fun isScript(g: Int): Boolean {
            val y = styles.originY(g)
            return !y.isNaN() &&
                InlineScriptRules.isShiftedScript(styles.size(g).toDouble(), y.toDouble() - baseline, dominant)
        }

        val between = separators.mapNotNull { sep ->
            if (sep.offset !in 0 until text.length || text[sep.offset] != ' ') return@mapNotNull null
            val scriptAfter = isScript(sep.after)
            // Only spaces with a script on exactly one side are kept; script to script or base to
            // base is skipped.
            if (scriptAfter == isScript(sep.before)) return@mapNotNull null
            val originX = styles.originX(sep.after)
            if (originX.isNaN()) return@mapNotNull null
            // The base is whichever side is not the script; its size goes with the separator.
            val base = if (scriptAfter) sep.before else sep.after
            InlineScriptRules.LineScripts.Separator(
                sep.offset,
                sep.generatedOnly,
                styles.size(base).toDouble(),
                (originX - styles.right(sep.before)).toDouble(),
                (styles.right(sep.before) - styles.originX(sep.before)).toDouble(),
            )
        }
        // With no qualifying separators the plain runs are returned and no LineScripts is built.
        if (between.isEmpty()) {
            return InlineScriptRules.runs(text, sizes, rises, dominant) to null
        }
        val scripts = InlineScriptRules.LineScripts(sizes, rises, dominant, between)
        return scripts.runs(text, null) to scripts
    }

    /** A space in a line's text between two characters. */
    class Separator(
        /** The space's offset in the line text. */
        val offset: Int,
        /** The characters on either side of the space. */
        val before: Int,
        val after: Int,
        val generatedOnly: Boolean,
    )

    // Maps each text unit to the character it came from, walking `order` along
    // the text; whitespace with no character behind it maps to -1. Null when the
    // text and `order` disagree.
    private fun glyphMap(text: String, order: IntArray): IntArray? {
        val map = IntArray(text.length) { -1 }
        var g = 0
        var t = 0
        while (t < text.length) {
            if (text[t].isWhitespace()) {
                // A space in the text consumes a character from order only when that character is
                // itself an unsubstituted space; a space inserted between characters consumes
                // nothing and maps to -1.
                if (g < order.size && readAs[order[g]] == null && styles.unicode(order[g]) == text[t].code) {
                    g++
                }
                t++
                continue
            }
            // Non-whitespace text left over after order runs out means the two disagree.
            if (g >= order.size) return null
            val unicode = styles.unicode(order[g])
            val units = readAs[order[g]]
                ?: if (unicode in 0xD800..0xDFFF) {
                    unicode.toChar().toString()
                } else {
                    String(Character.toChars(unicode))
                }
            // Any mismatch between the text and order makes the whole map null, so callers treat
            // the line as unmapped rather than misaligned.
            if (!text.startsWith(units, t)) return null
            for (u in units.indices) map[t + u] = order[g]
            t += units.length
            g++
        }
        return map
    }

    private fun isMathFace(name: String): Boolean {
        // Spaces are removed and the name lowercased in the root locale, the same as in
        // LineStyle.vote.
        val lowercase = name.lowercase(java.util.Locale.ROOT).replace(" ", "")
        return FaceClass.isMathFontName(lowercase)
    }

    /** The most common half-point size among `inside`. */
    fun dominantSize(inside: IntArray): Float? {
        val areas = HashMap<Float, Int>()
        for (i in inside) {
            // Each character votes once for its rounded size; zero sizes vote too, unlike in
            // LineStyle.vote.
            areas[halfPoint(styles.size(i))] =
                (areas[halfPoint(styles.size(i))] ?: 0) + 1
        }
        return keyWithLargestValue(areas)
    }

    companion object {
        /** How many characters past a line's end `hyphenMarkerAfter` looks. */
        const val HYPHEN_MARKER_REACH = 3

        /** Round to the nearest `0.5`, ties up. */
        fun halfPoint(size: Float): Float = Math.round(size * 2f) / 2f

        /** Appends a code; codes in the surrogate range go in as a single char. */
        fun appendCode(sb: StringBuilder, code: Int) {
            // A surrogate code passed to appendCodePoint would be written as-is anyway, but
            // appending the char keeps it identical to what glyphMap matches.
            if (code in 0xD800..0xDFFF) sb.append(code.toChar())
            else sb.appendCodePoint(code)
        }
    }

    /** The dominant visual style of one line. */
    class LineStyle(
        val size: Float?,
        val fontName: String,
        val isBold: Boolean,
        val mathRatio: Float,
        /** Half-point sizes set by at least a quarter of the line's characters. */
        val significantSizes: Set<Float>,
    ) {
        companion object {
            /** One vote per character; sizes that round to zero cast no size vote. */
            fun vote(styles: CharStyles, inside: IntArray): LineStyle {
                val sizeVotes = HashMap<Float, Int>()
                val fontVotes = HashMap<String, Int>()
                var boldVotes = 0
                var mathVotes = 0
                for (i in inside) {
                    val roundedSize = PageCharacters.halfPoint(styles.size(i))
                    if (roundedSize > 0) sizeVotes.merge(roundedSize, 1) { a, b -> a + b }
                    val name = styles.fontName(i)
                    fontVotes.merge(name, 1) { a, b -> a + b }
                    val lower = name.lowercase(java.util.Locale.ROOT).replace(" ", "")
                    // flag 0x40000 counts as bold whatever the font name says
                    if ((styles.flags(i) and 0x40000) != 0 ||
                        BOLD_FONT_MARKERS.any { lower.contains(it) }
                    ) boldVotes++
                    if (FaceClass.isMathFontName(lower)) mathVotes++
                }
                val total = inside.size
                return LineStyle(
                    size = keyWithLargestValue(sizeVotes),
                    fontName = keyWithLargestValue(fontVotes) ?: "",
                    isBold = boldVotes * 2 > total,
                    mathRatio = mathVotes.toFloat() / total,
                    significantSizes = sizeVotes.filter { it.value * 4 >= total }.keys,
                )
            }
        }
    }
}

package com.bradania.zotero.reading

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Inline script structure below the text-line level: runs of shifted-size
 * characters (superscripts, subscripts, small fragments and detached markers)
 * inside a line, for both the per-line and the per-block classification.
 */
object InlineScriptRules {
    /** Size ratio (vs the dominant size) at or below which glyphs read as script-sized. */
    const val SCRIPT_SIZE_RATIO: Double = 0.75

    /** Size ratio (vs the dominant size) at or below which a shifted glyph can read as a script level. */
    const val SHIFTED_SCRIPT_SIZE_RATIO: Double = 0.82

    /** Rise, as a fraction of the dominant size, from which a small glyph is a superscript. */
    const val SUPERSCRIPT_RISE: Double = 0.12

    /** Drop, as a fraction of the dominant size, from which a small glyph is a subscript. */
    const val SUBSCRIPT_DROP: Double = 0.06

    /** Largest rise, as a fraction of the running line's size, of a detached trailing marker. */
    const val MARKER_MAX_RISE: Double = 0.5

    /** Tolerance, as a fraction of the dominant size, within which two units share a script level. */
    const val SCRIPT_CONTINUATION_TOLERANCE: Double = 0.05

    /** Character cap for the fragment-shaped first token. */
    const val FRAGMENT_MAX_LENGTH: Int = 6

    /** Largest gap, as a fraction of the base size, across which a generated-only separator glues its neighbors. */
    const val SEPARATOR_GLUE_MAX_GAP: Double = 0.15

    /** Characters a detached marker line or a marker list may consist of. */
    private const val MARKER_CHARACTERS = "0123456789,*\u2217\u2020\u2021\u00a7\u00b6\u2016"

    /** Reference marks, which may sit at any level inside a marker list. */
    private const val REFERENCE_MARKS = "*\u2217\u2020\u2021\u00a7\u00b6\u2016"

    /** Punctuation that may end the line a trailing marker follows. */
    private const val CLOSING_MARKS = ".,;:!?\"'"

    private val WHITESPACE = Regex("[\\s\\p{Z}\\u0085]+")

    /**
     * Whether a generated-only separator glues its neighbors across a gap of
     * [gap] points next to glyphs [baseSize] points tall — the gap at most
     * [SEPARATOR_GLUE_MAX_GAP] of the base size.
     */
    fun gluesSeparator(generatedOnly: Boolean, gap: Double, baseSize: Double): Boolean =
        generatedOnly && baseSize > 0 && gap <= baseSize * SEPARATOR_GLUE_MAX_GAP

    /** Whether a glyph of [size] and [rise] reads as a superscript or subscript against [dominantSize]. */
    fun isShiftedScript(size: Double, rise: Double, dominantSize: Double): Boolean =
        dominantSize > 0 && shiftLevel(size, rise, dominantSize).let {
            it == Level.SUPERSCRIPT || it == Level.SUBSCRIPT
        }

    /**
     * The script level a glyph's size and baseline rise name. Small glyphs without
     * enough shift are [Level.SMALL] when script-sized, body otherwise.
     */
    private fun shiftLevel(size: Double, rise: Double, dominantSize: Double): Level {
        // Glyphs above the shifted ratio are body whatever their rise. With a dominant size of 10,
        // a 7.5 glyph raised 1.2 is a superscript, one lowered 0.6 is a subscript, and one with no
        // shift is small.
        if (size > 0 && size <= dominantSize * SHIFTED_SCRIPT_SIZE_RATIO) {
            if (rise >= dominantSize * SUPERSCRIPT_RISE) return Level.SUPERSCRIPT
            if (rise <= -dominantSize * SUBSCRIPT_DROP) return Level.SUBSCRIPT
            // Between the two ratios (7.5 and 8.2 against 10) an unshifted glyph is body, not
            // small.
            return if (size <= dominantSize * SCRIPT_SIZE_RATIO) Level.SMALL else Level.BODY
        }
        return Level.BODY
    }

    /**
     * The shared classification core: greedy maximal runs of one non-body level.
     * Superscripts and subscripts attach to the body text right before them; a run
     * after a like run continues it only when both sit at the same level, and a
     * line-opening superscript attaches to the text that follows it.
     */
    fun runs(
        text: String,
        sizes: DoubleArray,
        rises: DoubleArray,
        dominantSize: Double,
    ): List<Run> {
        val n = text.length
        // Mismatched arrays or a non-positive dominant size yield no runs rather than an index
        // error.
        if (n == 0 || sizes.size != n || rises.size != n || dominantSize <= 0) return emptyList()

        fun level(i: Int): Level =
            if (isSpaceUnit(text[i])) Level.SPACE else shiftLevel(sizes[i], rises[i], dominantSize)

        fun opensText(levels: Array<Level>, i: Int): Boolean {
            if (levels[i] != Level.BODY) return false
            // Classifies the whole user-perceived character, so a combining mark at [i] is judged
            // by its base.
            val c = firstScalarOfCharacter(text, i)
            if (isLetter(c) || isNumber(c)) return true
            return when (Character.getType(c)) {
                Character.START_PUNCTUATION.toInt(),
                Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
                -> true

                else -> isCharacter(text, i, "\"'")
            }
        }

        fun setAlike(a: Int, b: Int): Boolean {
            // Both size and rise must agree within 5% of the dominant size; with a dominant size
            // of 10, 0.5 points.
            val tolerance = dominantSize * SCRIPT_CONTINUATION_TOLERANCE
            return abs(sizes[a] - sizes[b]) <= tolerance && abs(rises[a] - rises[b]) <= tolerance
        }

        // A fragment token is short, reads as letters or digits, and holds no run of three letters.
        fun isFragmentToken(end: Int): Boolean {
            // [end] is also the token length, because a fragment must start at offset 0.
            if (end > FRAGMENT_MAX_LENGTH) return false
            var letters = 0
            var reads = false
            for (i in 0 until end) {
                val c = firstScalarOfCharacter(text, i)
                if (isLetter(c)) letters++ else letters = 0
                // Three consecutive letters read as a word, so the token is not a fragment; "a1b"
                // and "ab1" pass, "abc" fails.
                if (letters >= 3) return false
                if (isLetter(c) || isNumber(c)) reads = true
            }
            return reads
        }

        fun isOneLevel(start: Int, end: Int): Boolean {
            for (i in start + 1 until end) {
                if (!setAlike(i - 1, i)) return false
            }
            return true
        }

        // Marker characters only, with every non-reference mark at one level.
        fun isMarkerList(start: Int, end: Int): Boolean {
            var previous = -1
            for (i in start until end) {
                if (!isCharacter(text, i, MARKER_CHARACTERS)) return false
                // Reference marks are exempt from the level check; digits and commas must all
                // share one size and rise.
                if (!isCharacter(text, i, REFERENCE_MARKS)) {
                    if (previous >= 0 && !setAlike(previous, i)) return false
                    previous = i
                }
            }
            return true
        }

        val levels = Array(n) { level(it) }
        val runs = ArrayList<Run>()
        var start = 0
        while (start < n) {
            val level = levels[start]
            var end = start + 1
            // Greedy: the run extends while the level stays the same, so runs never overlap and
            // they cover the line in order.
            while (end < n && levels[end] == level) end += 1
            when (level) {
                Level.BODY, Level.SPACE -> {}
                // Only a fragment-shaped first token counts; fragments never attach.
                Level.SMALL ->
                    if (start == 0 &&
                        (end == n || levels[end] == Level.SPACE) &&
                        isFragmentToken(end)
                    ) {
                        runs.add(Run(0, end, Kind.FRAGMENT, attached = false))
                    }
                Level.SUPERSCRIPT, Level.SUBSCRIPT -> {
                    var previous = start - 1
                    while (previous >= 0 && levels[previous] == Level.SPACE) previous -= 1
                    // Walks back over spaces so a script separated from its host by whitespace can
                    // still be judged against the last non-space unit.
                    val attached = when {
                        // The run directly follows a non-space unit: it attaches only to body or
                        // small text, never to a script of the other level.
                        previous == start - 1 && previous >= 0 ->
                            levels[previous] == Level.BODY || levels[previous] == Level.SMALL
                        // Same level across spaces: it continues the previous run only if the
                        // sizes and rises match and that run was itself attached.
                        previous >= 0 && levels[previous] == level ->
                            setAlike(previous, start) && runs.lastOrNull()?.attached ?: false
                        // A superscript after spaces still attaches to preceding body or small
                        // text; a subscript after spaces does not.
                        previous >= 0 && level == Level.SUPERSCRIPT ->
                            levels[previous] == Level.BODY || levels[previous] == Level.SMALL
                        previous >= 0 -> false
                        // A line-opening superscript attaches forward when, past any spaces and
                        // further superscripts, body text opens.
                        level == Level.SUPERSCRIPT -> {
                            var after = end
                            while (after < n &&
                                (levels[after] == Level.SPACE || levels[after] == Level.SUPERSCRIPT)
                            ) after += 1
                            after < n && opensText(levels, after)
                        }
                        else -> false
                    }
                    val kind = when (level) {
                        Level.SUPERSCRIPT -> Kind.SUPERSCRIPT
                        else -> Kind.SUBSCRIPT
                    }
                    // Only an attached run can be glued, and only when it is one continuous level
                    // or a marker list such as "1,2*".
                    val glued =
                        attached && (isOneLevel(start, end) || isMarkerList(start, end))
                    runs.add(
                        Run(
                            start,
                            end - start,
                            kind,
                            glued,
                            exceedsScriptSize = (start until end).any {
                                sizes[it] > dominantSize * SCRIPT_SIZE_RATIO
                            },
                        ),
                    )
                }
            }
            // Every unit is consumed exactly once, so the loop always ends.
            start = end
        }
        return runs
    }

    /**
     * The script runs of a block, in offsets of its joined text: each detached
     * trailing marker line becomes a whole-line superscript, and every attached
     * non-fragment run of the other lines is clipped to its line. Null when the
     * block carries no runs at all.
     */
    internal fun blockRuns(buffer: List<DocumentStructureEstimator.Line>, join: () -> JoinedLines): List<BlockRun>? {
        val bodySize = DocumentStructureEstimator.dominantFontSize(buffer)
        val trailingMarkers = buffer.indices.filter { isTrailingMarker(it, buffer, bodySize) }.toSet()
        // Nothing to classify: no marker lines and no line carries script runs.
        val units = if (trailingMarkers.isNotEmpty() || buffer.any { it.scriptRuns.isNotEmpty() }) {
            join()
        } else {
            null
        }
        units ?: return null
        val runs = mutableListOf<BlockRun>()
        for ((index, line) in buffer.withIndex()) {
            val origin = units.offsets[index]
            val extent = units.lineTexts[index].length
            // An empty marker line adds no run, and its own script runs are not considered either.
            if (index in trailingMarkers && extent > 0) {
                runs.add(BlockRun(origin, extent, Kind.SUPERSCRIPT))
                continue
            }
            for (run in line.scriptRuns) {
                // Only attached script runs are carried; fragments are dropped.
                if (!run.attached || run.kind == Kind.FRAGMENT) continue
                // Clips the run to its line. A run at offset 8 of length 4 in a 10-unit line keeps
                // 2 units, and one starting past the end keeps none.
                val scriptLength = minOf(run.utf16Length, maxOf(0, extent - run.textOffset))
                if (scriptLength <= 0) continue
                runs.add(
                    BlockRun(
                        origin + run.textOffset,
                        scriptLength,
                        run.kind,
                        gluedBefore = run.gluedBefore && run.textOffset > 0,
                        // A clipped run, or one reaching the line end, keeps no trailing glue.
                        gluedAfter = run.gluedAfter && scriptLength == run.utf16Length &&
                            run.textOffset + run.utf16Length < extent,
                    ),
                )
            }
        }
        // Null rather than empty, so callers can tell that the block carries no runs.
        return runs.takeIf { it.isNotEmpty() }
    }

    /**
     * A standalone script-size line that is really a detached footnote marker: it
     * follows, on the same page, the prose line it marks, consists of marker
     * characters only, starts close to where that line ends and sits raised
     * against it.
     */
    internal fun isTrailingMarker(index: Int, buffer: List<DocumentStructureEstimator.Line>, bodySize: Float): Boolean {
        if (index <= 0) return false
        val line = buffer[index]
        val host = buffer[index - 1]
        // A marker is a small line following a non-small host on the same page, and is at most 6
        // UTF-16 units long.
        if (!isScriptSizeLine(line, bodySize) || line.pageIndex != host.pageIndex ||
            isScriptSizeLine(host, bodySize) || line.text.length > 6
        ) return false
        if (!line.text.all { it in MARKER_CHARACTERS }) return false
        // The marker must start within one of its own font sizes of the host's right edge, on
        // either side.
        if (abs(line.left - host.right) > line.fontSize) return false
        val hostLength = host.text.length
        // The host must be prose and must not already end in a script run; otherwise the marker
        // would double an existing one.
        if (host.text.isEmpty() || proseWordCount(host.text) == 0 ||
            host.scriptRuns.any { it.kind != Kind.FRAGMENT && it.textOffset + it.utf16Length >= hostLength }
        ) return false
        val lastCharacterStart = characterStart(host.text, hostLength - 1)
        val lastCharacter = host.text.codePointAt(lastCharacterStart)
        // The host must end in a letter or closing punctuation, so that it reads as "word."
        // followed by a marker.
        if (!isLetter(lastCharacter)) {
            val category = Character.getType(lastCharacter)
            val closes = category == Character.END_PUNCTUATION.toInt() ||
                category == Character.FINAL_QUOTE_PUNCTUATION.toInt() ||
                isCharacter(host.text, lastCharacterStart, CLOSING_MARKS)
            if (!closes) return false
        }
        // A trailing marker rises over the line it marks. Where a line carries
        // no baseline, the center lift is all there is to judge.
        val lineBaseline = line.baseline
        val hostBaseline = host.baseline
        return if (lineBaseline != null && hostBaseline != null) {
            val rise = lineBaseline.toDouble() - hostBaseline.toDouble()
            // The rise is between 12% and 50% of the host size: with a host size of 10, between
            // 1.2 and 5.0 points.
            rise >= host.fontSize * SUPERSCRIPT_RISE && rise <= host.fontSize * MARKER_MAX_RISE
        } else {
            // top and bottom may come in either order, hence min and max. The marker's center must
            // be above the host's and its upper edge must reach into the host's band.
            line.centerY > host.centerY && min(line.top, line.bottom) < max(host.top, host.bottom)
        }
    }

    /**
     * Drops every fragment run from the given lines, except on a line that opens
     * mid-row after its same-page predecessor. Updates the lines in place.
     */
    internal fun keepingFragmentsMidRow(
        lines: List<DocumentStructureEstimator.Line>,
    ): List<DocumentStructureEstimator.Line> {
        for ((index, line) in lines.withIndex()) {
            if (line.scriptRuns.none { it.kind == Kind.FRAGMENT }) continue
            // A first line, or one after a page change, has no predecessor, so its fragments are
            // always dropped.
            val previous = lines.getOrNull(index - 1)?.takeIf { it.pageIndex == line.pageIndex }
            if (previous != null && opensMidRow(previous, line)) continue
            // Mutates the line objects in place; the same list is returned only for chaining.
            line.scriptRuns = line.scriptRuns.filter { it.kind != Kind.FRAGMENT }
        }
        return lines
    }

    /** Whether [line] continues the row [previous] ends in: it starts past it and both share a vertical band. */
    internal fun opensMidRow(
        previous: DocumentStructureEstimator.Line,
        line: DocumentStructureEstimator.Line,
    ): Boolean =
        previous.right <= line.left + line.fontSize &&
            previous.centerY <= max(line.top, line.bottom) &&
            previous.centerY >= min(line.top, line.bottom) &&
            line.centerY <= max(previous.top, previous.bottom) &&
            line.centerY >= min(previous.top, previous.bottom)

    private fun isScriptSizeLine(line: DocumentStructureEstimator.Line, bodySize: Float): Boolean =
        bodySize > 0f && line.fontSize > 0f && line.fontSize <= bodySize * SCRIPT_SIZE_RATIO &&
            proseWordCount(line.text) == 0

    /**
     * Counts the words in [text] that read as prose: right-to-left words of three
     * or more letters, and ASCII words of four or more letters that do not mix
     * inner capitals with lowercase. Every two CJK letters add one word.
     */
    internal fun proseWordCount(text: String): Int {
        var words = 0
        // Splits on Unicode whitespace and separators, including NEL, which \s alone may not
        // cover.
        for (token in WHITESPACE.split(text, 0)) {
            if (token.isEmpty()) continue
            val scalars = token.codePoints().toArray()
            if (scalars.size >= 3 &&
                scalars.all { DocumentStructureEstimator.isRTL(it) && Character.isAlphabetic(it) }
            ) {
                words++
                continue
            }
            for (part in token.split('-')) {
                if (part.isEmpty()) continue
                val points = part.codePoints().toArray()
                var from = 0
                var to = points.size
                while (from < to && !isLetter(points[from])) from++
                while (to > from && !isLetter(points[to - 1])) to--
                val core = points.copyOfRange(from, to)
                // Leading and trailing non-letters are trimmed; only ASCII cores of 4 or more
                // letters count. "word," counts, "café" does not.
                if (core.size >= 4 && core.all { isLetter(it) && it < 128 }) {
                    // Inner capitals mixed with lowercase read as identifiers, not prose:
                    // "iPhone"-like tokens do not count, but "NASA" and "Word" do.
                    val mixed = core.drop(1).any { Character.isUpperCase(it) } &&
                        core.any { Character.isLowerCase(it) }
                    if (!mixed) words++
                }
            }
        }
        var cjk = 0
        text.codePoints().forEach {
            if (DocumentStructureEstimator.isCJK(it) && Character.isAlphabetic(it)) cjk++
        }
        // CJK letters are counted across the whole text, so 5 CJK letters add 2 words.
        return words + cjk / 2
    }

    private fun isSpaceUnit(c: Char): Boolean {
        // Covers the ASCII controls tab through carriage return, which have no separator category.
        if (c in '\t'..'\r' || c == '\u0085') return true
        val type = Character.getType(c)
        return type == Character.SPACE_SEPARATOR.toInt() ||
            type == Character.LINE_SEPARATOR.toInt() ||
            type == Character.PARAGRAPH_SEPARATOR.toInt()
    }

    private fun isLetter(codePoint: Int): Boolean = Character.isAlphabetic(codePoint)

    private fun isNumber(codePoint: Int): Boolean = when (Character.getType(codePoint)) {
        Character.DECIMAL_DIGIT_NUMBER.toInt(),
        Character.LETTER_NUMBER.toInt(),
        Character.OTHER_NUMBER.toInt(),
        -> true

        else -> false
    }

    /** Whether [codePoint] extends the character before it: marks, ZWJ, CGJ and variation selectors. */
    private fun extends(codePoint: Int): Boolean = when (Character.getType(codePoint)) {
        Character.NON_SPACING_MARK.toInt(),
        Character.ENCLOSING_MARK.toInt(),
        Character.COMBINING_SPACING_MARK.toInt(),
        -> true

        else -> codePoint == 0x200D || codePoint == 0x034F || codePoint in 0xFE00..0xFE0F
    }

    /** The UTF-16 start of the user-perceived character that covers unit [i]. */
    private fun characterStart(text: String, i: Int): Int {
        var start = i
        // Steps back from a low surrogate to its high surrogate, so the code point is read from
        // its first unit.
        if (start > 0 && Character.isLowSurrogate(text[start]) && Character.isHighSurrogate(text[start - 1])) {
            start--
        }
        // Walks back over combining marks, ZWJ and selectors to reach the base character; it stops
        // at offset 0.
        while (start > 0 && extends(text.codePointAt(start))) {
            start--
            if (start > 0 && Character.isLowSurrogate(text[start]) && Character.isHighSurrogate(text[start - 1])) {
                start--
            }
        }
        return start
    }

    private fun firstScalarOfCharacter(text: String, i: Int): Int =
        text.codePointAt(characterStart(text, i))

    /** Whether the character covering unit [i] is a single, unextended unit from [set]. */
    private fun isCharacter(text: String, i: Int, set: String): Boolean {
        val start = characterStart(text, i)
        // Compares only the first UTF-16 unit, so a set member followed by a combining mark does
        // not match.
        if (text[start] !in set) return false
        val next = start + 1
        return next >= text.length || !extends(text.codePointAt(next))
    }

    /** A script run in the offsets of a block's joined text. */
    data class BlockRun(
        val blockTextOffset: Int,
        val utf16Length: Int,
        val kind: Kind,
        val gluedBefore: Boolean = false,
        val gluedAfter: Boolean = false,
    )

    enum class Kind(val wire: String) {
        SUPERSCRIPT("sup"),
        SUBSCRIPT("sub"),
        FRAGMENT("fragment"),
    }

    private enum class Level {
        BODY,
        SMALL,
        SUPERSCRIPT,
        SUBSCRIPT,
        SPACE,
    }

    /** Per-unit sizes and rises of a line, with the separators inserted into its text. */
    class LineScripts(
        val sizes: DoubleArray,
        val rises: DoubleArray,
        val dominantSize: Double,
        val separators: List<Separator>,
    ) {
        data class Separator(
            val offset: Int,
            val generatedOnly: Boolean,
            val baseSize: Double,
            val pdfiumGap: Double,
            val inkPastOrigin: Double = Double.NaN,
        ) {
            /** The gap measured on the painted stream, or null when [units] cannot tell it. */
            fun streamGap(units: LineUnits?): Double? {
                if (units == null || inkPastOrigin.isNaN()) return null
                // Measures from the origin before the separator to the origin after it, minus the
                // ink that runs past the first origin.
                return units.originDistance(offset - 1, offset + 1)?.let { it - inkPastOrigin }
            }
        }

        /** Offsets of the separators that glue their neighbors. */
        fun glued(units: LineUnits?): Set<Int> =
            separators.filter { s ->
                InlineScriptRules.gluesSeparator(s.generatedOnly, s.streamGap(units) ?: s.pdfiumGap, s.baseSize)
            }.mapTo(HashSet()) { it.offset }

        /**
         * The line's runs, classified with glued separators left out and mapped back
         * onto [text]; a run next to a glued separator is glued on that side.
         */
        fun runs(text: String, units: LineUnits?): List<Run> {
            val glued = glued(units)
            if (glued.isEmpty()) return InlineScriptRules.runs(text, sizes, rises, dominantSize)
            // Removing glued separators lets scripts on both sides merge into one run.
            val kept = text.indices.filter { it !in glued }.toIntArray()
            val view = String(CharArray(kept.size) { text[kept[it]] })
            val read = InlineScriptRules.runs(
                view,
                DoubleArray(kept.size) { sizes[kept[it]] },
                DoubleArray(kept.size) { rises[kept[it]] },
                dominantSize,
            )
            return read.map { run ->
                val start = kept[run.textOffset]
                val end = kept[run.textOffset + run.utf16Length - 1] + 1
                Run(
                    start,
                    end - start,
                    run.kind,
                    run.attached,
                    run.attached && (start - 1) in glued,
                    run.attached && end in glued,
                    run.exceedsScriptSize,
                )
            }
        }

        /** The same scripts behind [by] leading units of unknown size. */
        fun shifted(by: Int): LineScripts = LineScripts(
            DoubleArray(by) + sizes,
            DoubleArray(by) + rises,
            dominantSize,
            separators.map { it.copy(offset = it.offset + by) },
        )

        /**
         * Compares the arrays by content, because array equality in a data class would compare
         * identity.
         */
        override fun equals(other: Any?): Boolean =
            other is LineScripts &&
                sizes.contentEquals(other.sizes) &&
                rises.contentEquals(other.rises) &&
                dominantSize == other.dominantSize &&
                separators == other.separators

        override fun hashCode(): Int =
            ((sizes.contentHashCode() * 31 + rises.contentHashCode()) * 31 + dominantSize.hashCode()) * 31 +
                separators.hashCode()

        override fun toString(): String = "LineScripts(${sizes.size} units, separators $separators)"
    }

    /** A script run in the UTF-16 offsets of a line's text. */
    data class Run(
        val textOffset: Int,
        val utf16Length: Int,
        val kind: Kind,
        val attached: Boolean,
        val gluedBefore: Boolean = false,
        val gluedAfter: Boolean = false,
        val exceedsScriptSize: Boolean = false,
    )
}

package com.bradania.desktop.companion

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * Turns an RTF file into a [RichDocument]: paragraphs with weight, alignment
 * and list markers, plus tables, images and footnotes.
 *
 * RTF carries no structural roles of its own, so the parser infers them:
 *
 * - Headings come from paragraph styles named "heading N", "title" or
 *   "subtitle" (resolved through the stylesheet), or from explicit outline
 *   levels (`\outlinelevel`).
 * - Tables are built from `\intbl` plus `\cell`/`\row`.
 * - Footnotes (`\footnote`) are collected after the body, below a rule; a
 *   `\chftn` in the body becomes a numbered reference.
 *
 * Literal bytes and `\'hh` are decoded in the code page of the current font
 * (from `\ansicpg`, `\fcharset` and `\cpg`), `\uN` supplies its own character
 * followed by `\ucN` skipped substitutes, `\bin` data is skipped rather than
 * read as text, and hidden text (`\v`) is dropped.
 */
object RtfParser {
    /** `heading 3`, `heading 7`… matched against the lowercased style name. */
    private val HEADING_NAME = Regex("heading ([1-9])")

    /**
     * Underline selectors that all mean "underlined". `\ulnone` is EXCLUDED —
     * it turns underlining off.
     */
    private val UNDERLINES = setOf(
        "ul", "uld", "uldb", "ulw", "ulth",
        "uldash", "uldashd", "uldashdd",
        "ulwave", "ulhwave", "ulldash",
        "ulthd", "ulthdash", "ulthdashd", "ulthdashdd", "ulthldash",
        "ululdbwave",
    )

    /** Destinations whose content is not document text. */
    private val SKIPPED_DESTINATIONS = setOf(
        "colortbl", "info", "header", "headerl", "headerr", "headerf",
        "footer", "footerl", "footerr", "footerf", "filetbl", "revtbl", "rsidtbl",
        "generator", "xmlnstbl", "listtable", "listoverridetable", "themedata",
        "colorschememapping", "latentstyles", "datastore",
        "fldinst", "pgdsctbl", "ftnsep", "ftnsepc", "ftncn", "aftnsep",
        "aftnsepc", "aftncn", "comment", "annotation", "atnid", "atnauthor",
        "atntime", "atnref", "atndate", "atnicn",
        "atrfstart", "atrfend", "bkmkstart", "bkmkend",
        "nonshppict", "shpinst", "shprslt", "private", "xe", "tc", "tcn",
        "rxe", "txe", "template", "pn", "pnseclvl", "userprops", "docvar",
        "wgrffmtfilter", "factoidname", "passwordhash",
        "formfield", "datafield", "objdata", "objclass", "objname", "objalias",
        "mmathPr", "background", "fontemb", "fontfile", "falt", "panose",
    )

    /** What a group's unknown content means. */
    private enum class Dest {
        /** Ordinary document text. */
        BODY,

        /** Content that is not document text. */
        SKIP,

        /** Font table — only `\fN`, `\fcharset` and `\cpgN` matter. */
        FONT_TABLE,

        /** Stylesheet — names map styles to headings. */
        STYLESHEET,

        /** An automatic list marker's text. */
        MARKER,
    }

    /**
     * One block-builder. The body has one; each footnote has another, so a
     * note never continues into the paragraph that surrounds it.
     */
    private class Flow {
        val blocks = ArrayList<RichBlock>()

        /** The paragraph being built. */
        val runs = ArrayList<RichRun>()

        /** Text of an automatic list marker for the paragraph being built. */
        val marker = StringBuilder()

        // Table accumulation: the current cell's paragraphs, the current
        // row's cells, then the finished rows.
        var cellParagraphs = ArrayList<RichBlock.Paragraph>()
        var rowCells = ArrayList<RichBlock.Cell>()
        var rows = ArrayList<List<RichBlock.Cell>>()

        /** For a footnote: the note's own number, so it shows as the marker. */
        var noteMarker: String? = null
    }

    private class StyleDef(
        var number: Int = 0,
        var outline: Int? = null,

        /** The style's declared name, e.g. "heading 2". */
        val name: StringBuilder = StringBuilder(),

        /** `\s` only numbers paragraph styles; `\cs`/`\ds`/`\ts` do not. */
        var paragraph: Boolean = true,
    )

    /** Scope state, pushed on entering a group and popped on leaving it. */
    private class State(
        var bold: Boolean = false,
        var italic: Boolean = false,
        var underline: Boolean = false,
        var strike: Boolean = false,
        var hidden: Boolean = false,
        var font: Int? = null,

        /** Fallback characters that follow a `\u` escape. */
        var uc: Int = 1,
        var dest: Dest = Dest.BODY,
        var flow: Flow,

        /** This group OWNS [flow] (a footnote); only it flushes it. */
        var ownsFlow: Boolean = false,
        var styleDef: StyleDef? = null,
        var ownsStyleDef: Boolean = false,
        var style: Int? = null,
        var inTable: Boolean = false,
        var align: RichBlock.Align = RichBlock.Align.START,
        var rtl: Boolean = false,
        var outline: Int? = null,
        var listLevel: Int = 0,
    ) {
        /**
         * The copy never owns the flow or style definition, so only the group that opened a
         * footnote or style finalises it.
         */
        fun copy() = State(bold, italic, underline, strike, hidden, font, uc, dest, flow,
            ownsFlow = false, styleDef = styleDef, ownsStyleDef = false, style = style,
            inTable = inTable, align = align, rtl = rtl, outline = outline, listLevel = listLevel)
    }

    private class Font(var charset: Int? = null, var codePage: Int? = null)

    /** A code page plus the one fact about it the byte stream depends on. */
    private class CodePage(val number: Int, val charset: Charset?) {
        /**
         * Only these code pages have lead bytes; all others decode one byte per character.
         */
        val doubleByte = number == 932 || number == 936 || number == 949 ||
            number == 950 || number == 1361

        /** Whether [b] is a lead byte, so the byte after it joins it as a trail byte. */
        fun isLead(b: Int) = when (number) {
            932 -> b in 0x81..0x9F || b in 0xE0..0xFC
            936, 949, 950, 1361 -> b in 0x81..0xFE
            else -> false
        }
    }

    @Suppress("ReturnCount")
    fun parse(bytes: ByteArray): RichDocument {
        // RTF opens with "{\rtf"; nothing else is accepted.
        val magic = "{\\rtf"
        var head = 0
        // A UTF-8 BOM and leading whitespace before "{\rtf" are tolerated.
        if (
            bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()
        ) {
            head = 3
        }
        // Whitespace is read as a byte cast to Char, so only single-byte whitespace is skipped.
        while (head < bytes.size && bytes[head].toInt().toChar().isWhitespace()) head++
        if (bytes.size - head < magic.length) {
            throw UnreadableDocumentException("not RTF")
        }
        for (m in magic.indices) {
            if (bytes[head + m] != magic[m].code.toByte()) {
                throw UnreadableDocumentException("not RTF")
            }
        }

        return Reader(bytes, head).read()
    }

    /** The walk itself — one object so its state is named, not threaded around. */
    private class Reader(private val bytes: ByteArray, private var i: Int) {
        private val body = Flow()
        private val notes = ArrayList<RichBlock>()
        private val stack = ArrayList<State>()
        private var state = State(flow = body)
        private val fonts = HashMap<Int, Font>()
        private var fontBeingDefined: Int? = null
        private var defaultFont: Int? = null

        /** ANSI until `\ansicpg` says otherwise. */
        private var ansiCodePage = 1252
        private val headingOfStyle = HashMap<Int, Int>()

        // What a byte means depends on the font's code page, taken when the
        // first byte of a pending run arrives. The buffers carry bytes between
        // calls so a lead byte and its trail byte convert together.
        private val codePages = HashMap<Int, CodePage>()
        private val text = StringBuilder()
        private val pending = ByteArrayOutputStream()
        private var pendingCodePage: CodePage? = null
        private var expectTrail = false

        /** `\ucN` substitutes still left to skip after a `\u` escape. */
        private var skipAfterUnicode = 0

        /** `{\*\destination` — an unknown word in such a group is droppable too. */
        private var starred = false

        /** Footnote references seen so far, numbered by `\chftn`. */
        private var noteCount = 0
        private var unclaimedReference = false

        fun read(): RichDocument {
                val n = bytes.size
                while (i < n) {
                    when (val b = bytes[i].toInt() and 0xFF) {
                        '{'.code -> {
                            flushText()
                            openGroup()
                            skipAfterUnicode = 0
                            starred = false
                            i++
                        }
                        '}'.code -> {
                            flushText()
                            closeGroup()
                            skipAfterUnicode = 0
                            starred = false
                            i++
                        }
                        '\\'.code -> control()
                        // Raw CR, LF and NUL in the stream carry no text.
                        '\n'.code, '\r'.code, 0 -> i++

                        // Any other byte is text in the current code page.
                        else -> {
                            literal(b)
                            i++
                        }
                    }
                }
                // An unbalanced document still yields what it had.
                flushText()
                while (stack.isNotEmpty()) closeGroup()
                // empty = false keeps a blank final paragraph out of the document.
                endParagraph(body, state, empty = false)
                flushTable(body)

                val blocks = tidy(body.blocks)
                // Footnotes follow the body under a rule, in the order they
                // appeared.
                return RichDocument(
                    if (notes.isEmpty()) blocks else blocks + RichBlock.Rule + notes,
                )
            }

        /**
         * One logical byte. It joins a pending multi-byte character (a `\'hh`
         * lead in Shift_JIS, for instance) before it may come out as a code
         * point, so the two bytes convert together.
         */
        private fun literal(b: Int) {
            // A byte standing in for the last `\u` character is skipped.
            if (skipAfterUnicode > 0) {
                skipAfterUnicode--
                return
            }
            // Only a byte below 0x80 that is not awaited as a trail byte stands alone; a trail
            // byte of a double-byte character can itself be ASCII, as in Shift_JIS.
            if (b < 0x80 && !expectTrail) {
                flushPending()
                text.append(b.toChar())
            } else {
                addByte(b)
            }
        }

        /** One byte of a character in the active code page, joining lead to trail. */
        private fun addByte(b: Int) {
            // The code page is fixed by the first byte of a run, so a font switch between lead and
            // trail byte cannot split one character across two code pages.
            if (pending.size() == 0) pendingCodePage = currentCodePage()
            pending.write(b)
            // A lead byte sets the flag and the byte after it clears it, so a trail byte that
            // happens to be in the lead range is never taken as a second lead.
            expectTrail = !expectTrail && (pendingCodePage?.isLead(b) == true)
        }

        /** Appends what the pending bytes are, read in THEIR OWN code page. */
        private fun flushPending() {
            if (pending.size() == 0) return
            val raw = pending.toByteArray()
            pending.reset()
            expectTrail = false
            // Without a code page, the pending bytes are dropped rather than guessed at.
            val codePage = pendingCodePage ?: return
            val charset = codePage.charset
            if (charset == null) {
                // No charset for this code page: plain ASCII still reads, but
                // anything above it cannot be decoded, so the document is
                // refused rather than read with gaps.
                if (raw.any { it < 0 }) {
                    throw UnreadableDocumentException(
                        "code page ${codePage.number} is not available",
                    )
                }
                text.append(String(raw, Charsets.US_ASCII))
                return
            }
            // Malformed input neither throws nor corrupts — unmappable bytes
            // decode to U+FFFD and the run survives around them.
            text.append(String(raw, charset))
        }

        /** Emits the text this state has gathered, to wherever it now belongs. */
        private fun flushText() {
            flushPending()
            if (text.isEmpty()) return
            val s = text.toString()
            text.setLength(0)
            val st = state
            // Hidden text is discarded after the buffers are cleared, so it never leaks into the
            // next run.
            if (st.hidden) return
            when (st.dest) {
                Dest.SKIP, Dest.FONT_TABLE -> {}
                Dest.STYLESHEET -> st.styleDef?.name?.append(s)
                Dest.MARKER -> {
                    // In a Symbol-charset font the marker text is a Symbol
                    // glyph; it is taken as a single bullet.
                    val font = fontOf(st)
                    val isBullet = font?.charset == 2 // SYMBOL_CHARSET
                    if (isBullet) {
                        // The bullet is added once, however many Symbol characters the marker
                        // group holds.
                        if (!st.flow.marker.contains('•')) st.flow.marker.append('•')
                    } else {
                        st.flow.marker.append(s)
                    }
                }
                Dest.BODY -> st.flow.runs.add(
                    RichRun(s, st.bold, st.italic, st.underline, st.strike),
                )
            }
        }

        private fun fontOf(st: State): Font? = (st.font ?: defaultFont)?.let { fonts[it] }

        private fun fontOrPut(key: Int): Font = fonts.getOrPut(key) { Font() }

        /** What the active font's bytes mean — resolved per run, not per control word. */
        private fun currentCodePage(): CodePage {
            val font = fontOf(state)
            // A font's `\cpg` wins over its `\fcharset`; a font with neither falls back to the
            // document code page.
            val number = font?.codePage
                ?: font?.charset?.let { codePageOfCharset(it) }
                ?: ansiCodePage
            // Code pages are cached by number, so each charset is looked up once per document.
            return codePages.getOrPut(number) { CodePage(number, charsetOf(number)) }
        }

        // ─── Control words ────────────────────────────────────────────────────────

        private fun control() {
            val n = bytes.size
            i++ // the backslash
            if (i >= n) return
            val c = bytes[i].toInt().toChar()
            when {
                // Control words are ASCII letters only; anything else is a
                // control symbol.
                c.isLetter() && c < '\u0080' -> {
                    val start = i
                    var k = i
                    while (k < n) {
                        val ch = bytes[k].toInt().toChar()
                        if (ch in 'a'..'z' || ch in 'A'..'Z') k++ else break
                    }
                    val word = String(bytes, start, k - start, Charsets.US_ASCII)
                    i = k
                    // Signed, as RTF allows; saturate rather than overflow.
                    val hasParam = i < n &&
                        (bytes[i].toInt().toChar() == '-' || bytes[i].toInt().toChar().isDigit())
                    var param: Int? = null
                    if (hasParam) {
                        val digitsStart = i
                        i++
                        while (i < n && bytes[i].toInt().toChar().isDigit() &&
                            i - digitsStart < 11
                        ) i++
                        param = String(bytes, digitsStart, i - digitsStart, Charsets.US_ASCII)
                            .toLongOrNull()?.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong())
                            ?.toInt()
                    }
                    // One space after a control word is its delimiter, not text.
                    if (i < n && bytes[i].toInt().toChar() == ' ') i++
                    if (word == "bin") {
                        // Binary data follows, length in bytes — and it ignores
                        // braces, so it must be skipped rather than walked.
                        i = minOf(i.toLong() + (param ?: 0).coerceAtLeast(0), n.toLong()).toInt()
                        return
                    }
                    // `\uN` is ONE character followed by `\ucN` fallback
                    // characters, which are skipped and never reach the text.
                    if (word == "u") {
                        if (skipAfterUnicode > 0) {
                            skipAfterUnicode--
                            return
                        }
                        flushPending()
                        val value = param ?: 0
                        // RTF writes code points above 32767 as negative 16-bit values, so -10
                        // becomes 65526.
                        val code = if (value < 0) value + 65536 else value
                        // Only a code in 1..65535 is appended.
                        if (code in 1..65535) {
                            text.append(code.toChar())
                        }
                        // Set after the character is appended, so the substitutes that follow it
                        // are counted from here.
                        skipAfterUnicode = state.uc
                        return
                    }
                    // A control word also counts as one fallback character of
                    // a `\u` escape.
                    if (skipAfterUnicode > 0) {
                        skipAfterUnicode--
                        return
                    }
                    flushText()
                    // The star applies to the next control word only, and is consumed whether or
                    // not that word is a destination.
                    val star = starred
                    starred = false
                    word(word, param, star)
                }
                else -> {
                    i++
                    symbol(c)
                }
            }
        }

        /** A non-alphabetic control symbol: `\'hh`, `\~`, `\_`, `\*`, `\\`, `\{`, `\}`. */
        private fun symbol(c: Char) {
            when (c) {
                '\'' -> {
                    // Two characters that are not hex yield null: the escape is consumed but adds
                    // no byte.
                    val hex = if (i + 1 < bytes.size) {
                        String(bytes, i, 2, Charsets.US_ASCII).toIntOrNull(16)
                    } else null
                    // Clamped so a `\'` at the very end of the input cannot move the index past
                    // the data.
                    i = minOf(i + 2, bytes.size)
                    // Counts as a character: a \u escape's fallback must be all
                    // of its `\ucN` bytes, however they are spelled.
                    if (skipAfterUnicode > 0) skipAfterUnicode--
                    else if (hex != null) {
                        addByte(hex)
                    }
                }
                '\n', '\r' -> {
                    flushText()
                    endParagraph(state.flow, state)
                }
                '*' -> starred = true
                '~' -> {
                    if (skipAfterUnicode > 0) {
                        skipAfterUnicode--
                        return
                    }
                    flushPending()
                    text.append('\u00A0')
                }
                '_' -> {
                    if (skipAfterUnicode > 0) {
                        skipAfterUnicode--
                        return
                    }
                    flushPending()
                    text.append('\u2011')
                }
                '\\', '{', '}' -> literal(c.code)
                else -> {}
            }
        }

        @Suppress("LongMethod", "LongParameterList", "CyclomaticComplexMethod")
        private fun word(word: String, param: Int?, starred: Boolean) {
            // A zero parameter turns a property back off.
            val st = state
            // A missing parameter means on, so `\b` and `\b1` both turn bold on and only `\b0`
            // turns it off.
            val on = param == null || param != 0

            // Inside a skipped group nothing changes state, not even fonts or footnotes.
            if (st.dest == Dest.SKIP) return

            // Structure destinations get their own words before anything else:
            // the font table is full of words that mean something else in text.
            if (st.dest == Dest.FONT_TABLE) {
                when (word) {
                    "f" -> {
                        fontBeingDefined = param
                        if (param != null) fontOrPut(param)
                    }
                    "fcharset" -> fontBeingDefined?.let { fontOrPut(it).charset = param }
                    "cpg" -> fontBeingDefined?.let { fontOrPut(it).codePage = param }
                    "fontemb", "fontfile", "falt", "panose", "fname" -> st.dest = Dest.SKIP
                    else -> if (starred) st.dest = Dest.SKIP
                }
                return
            }
            if (st.dest == Dest.STYLESHEET) {
                val def = st.styleDef
                when (word) {
                    "s" -> def?.number = param ?: 0
                    "outlinelevel" -> def?.outline = param
                    // Character, section and table styles are not paragraph
                    // styles, and must never be mistaken for headings.
                    "cs", "ds", "ts", "tsrowd" -> def?.paragraph = false
                    else -> if (starred) st.dest = Dest.SKIP
                }
                return
            }

            when (word) {
                // ── Destinations ──
                "stylesheet" -> st.dest = Dest.STYLESHEET
                "fonttbl" -> st.dest = Dest.FONT_TABLE
                // A picture or object stands in as an image run.
                "pict", "object", "do" -> {
                    image(st)
                    st.dest = Dest.SKIP
                }
                "shp" -> image(st)
                "shppict" -> {} // receives the \pict of \shp; emits nothing here
                "listtext", "pntext" -> st.dest = Dest.MARKER.also {
                    st.flow.marker.setLength(0)
                }
                "footnote" -> openNote(st)
                "chftn" -> noteReference(st)
                in SKIPPED_DESTINATIONS -> st.dest = Dest.SKIP

                // ── Character set and font selection ──
                // Only a positive `\ansicpg` replaces the default code page.
                "ansicpg" -> if (param != null && param > 0) ansiCodePage = param
                "mac" -> ansiCodePage = 10000
                "pc" -> ansiCodePage = 437
                "pca" -> ansiCodePage = 850
                "deff" -> defaultFont = param
                "f" -> st.font = param
                // ── Character formatting ──
                "b" -> st.bold = on
                "i" -> st.italic = on
                "ulnone" -> st.underline = false
                in UNDERLINES -> st.underline = on
                "strike", "striked" -> st.strike = on
                "v" -> st.hidden = on
                "plain" -> {
                    st.bold = false
                    st.italic = false
                    st.underline = false
                    st.strike = false
                    st.hidden = false
                    st.font = null
                }
                "uc" -> st.uc = (param ?: 1).coerceIn(0, 16)
                // ── Paragraphs ──
                "par", "sect" -> endParagraph(st.flow, st)
                "pard" -> {
                    st.style = null
                    st.inTable = false
                    st.align = RichBlock.Align.START
                    st.rtl = false
                    st.outline = null
                    st.listLevel = 0
                }
                "s" -> st.style = param
                "outlinelevel" -> st.outline = param
                "ilvl" -> st.listLevel = (param ?: 0).coerceIn(0, 8)
                "qc" -> st.align = RichBlock.Align.CENTER
                "qr" -> st.align = RichBlock.Align.END
                // Justified text is shown start-aligned.
                "ql", "qj" -> st.align = RichBlock.Align.START
                "rtlpar" -> st.rtl = true
                "ltrpar" -> st.rtl = false

                // ── Tables ──
                // `\intbl` is the whole definition of a table cell in RTF.
                // `\nestcell` is \cell inside an outer table's cell; its
                // paragraph stays with the enclosing cell.
                "intbl" -> st.inTable = true
                "cell" -> endCell(st.flow, st)
                "nestcell" -> {
                    st.inTable = true
                    endParagraph(st.flow, st)
                }
                "row" -> endRow(st.flow)

                // ── Characters that are control words ──
                "line" -> emit("\n")
                "tab" -> emit("\t")
                "emdash" -> emit("\u2014")
                "endash" -> emit("\u2013")
                "bullet" -> emit("•")
                "lquote" -> emit("\u2018")
                "rquote" -> emit("\u2019")
                "ldblquote" -> emit("\u201C")
                "rdblquote" -> emit("\u201D")
                "emspace" -> emit("\u2003")
                "enspace" -> emit("\u2002")
                "qmspace" -> emit("\u2005")
                // An unknown starred destination is skipped whole; other
                // unknown words are ignored.
                else -> if (starred) st.dest = Dest.SKIP
            }
        }

        private fun emit(s: String) {
            // Characters are their own flow; flush first so order holds.
            text.append(s)
            flushText()
        }

        /** A picture or OLE group, kept as an image placeholder run. */
        private fun image(st: State) {
            // An image in a skipped, hidden or marker group adds no run.
            if (st.dest == Dest.BODY && !st.hidden) {
                st.flow.runs.add(RichRun("", kind = RichRun.Kind.IMAGE))
            }
        }

        /** The marker in the text; the note's body comes with its own group. */
        private fun noteReference(st: State) {
            // References are counted only in the body's own text, never inside a note or a skipped
            // group.
            if (st.flow == body && st.dest == Dest.BODY) {
                noteCount++
                unclaimedReference = true
                st.flow.runs.add(RichRun("$noteCount", kind = RichRun.Kind.NOTE_REFERENCE))
            }
        }

        /** `{\footnote ...}` — a note gets a flow of its own. */
        private fun openNote(st: State) {
            // A note inside a note is skipped.
            if (st.flow != body) {
                st.dest = Dest.SKIP
                return
            }
            val flow = Flow()
            // The latest unclaimed reference's number becomes the note's marker.
            flow.noteMarker = if (unclaimedReference) "$noteCount" else null
            unclaimedReference = false
            st.flow = flow
            st.ownsFlow = true
            st.dest = Dest.BODY
            // Inheriting the parent's table or heading would misfile the note.
            st.style = null; st.inTable = false; st.outline = null
            st.listLevel = 0; st.align = RichBlock.Align.START; st.rtl = false
        }

        // ─── Group nesting ────────────────────────────────────────────────────────

        private fun openGroup() {
            val parent = state
            stack.add(parent)
            state = parent.copy()
            // Each group inside the stylesheet declares one style.
            if (parent.dest == Dest.STYLESHEET && parent.styleDef == null) {
                state.styleDef = StyleDef()
                state.ownsStyleDef = true
            }
        }

        private fun closeGroup() {
            val closing = state
            if (closing.ownsFlow) {
                // Finish whatever this note's flow still has pending.
                val flow = closing.flow
                // empty = false: a note that ended without text adds no blank paragraph.
                endParagraph(flow, closing, empty = false)
                flushTable(flow)
                var content = tidy(flow.blocks)
                // The note's first paragraph takes the note's number as its
                // marker, with leading blanks trimmed and empty text runs dropped.
                val noteIndex = content.indexOfFirst { it is RichBlock.Paragraph }
                // A note with no paragraph, or no reference number, is added without a marker.
                if (noteIndex >= 0 && flow.noteMarker != null) {
                    val p = content[noteIndex] as RichBlock.Paragraph
                    val runs = p.runs.toMutableList()
                    runs.firstOrNull()?.takeIf { it.kind == RichRun.Kind.TEXT }
                        ?.let { runs[0] = it.copy(text = it.text.trimStart()) }
                    val trimmed = runs.filterNot {
                        it.kind == RichRun.Kind.TEXT && it.text.isEmpty()
                    }
                    content = content.toMutableList().also {
                        it[noteIndex] = p.copy(runs = trimmed, marker = flow.noteMarker)
                    }
                }
                notes.addAll(content)
            }
            // A style is registered only when its own group closes, after its name and words are
            // complete.
            if (closing.ownsStyleDef) closing.styleDef?.let { registerStyle(it) }
            // The state just closed is the outermost one when only the root state is left on the stack.
            if (stack.size == 1) {
                // The outermost group ends its last paragraph even without a
                // closing `\par`.
                endParagraph(body, closing, empty = false)
                stack.clear()
            }
            // Extra closing braces beyond the outermost group leave a skipping state, so text
            // after them is ignored.
            state = stack.removeLastOrNull() ?: State(flow = body, dest = Dest.SKIP)
        }

        private fun registerStyle(def: StyleDef) {
            if (!def.paragraph) return
            // Style names end in ";" in RTF, so "Heading 2;" becomes "heading 2".
            val name = def.name.toString().trim().trimEnd(';').trim().lowercase()
            val level = HEADING_NAME.matchEntire(name)?.groupValues?.get(1)?.toInt()
                ?: when (name) {
                    "title" -> 1
                    "subtitle" -> 2
                    // A style with an outline level is a heading however it
                    // is named.
                    else -> def.outline?.takeIf { it in 0..8 }?.plus(1)
                }
            // Levels beyond 6 are capped, so "heading 9" becomes level 6.
            if (level != null) headingOfStyle[def.number] = level.coerceIn(1, 6)
        }

        // ─── Paragraphs, cells, rows ──────────────────────────────────────────────

        private fun endParagraph(flow: Flow, st: State, empty: Boolean = true) {
            val runs = XmlParts.mergeRuns(flow.runs).also { flow.runs.clear() }
            val marker = flow.marker.toString().trim().takeIf { it.isNotEmpty() }
            flow.marker.setLength(0)
            // An explicit `\par` keeps an empty paragraph for spacing; implicit ends (flow end,
            // note end) do not.
            if (runs.isEmpty() && !empty) return

            val heading = when {
                // +1: Word's level 0 is Heading 1, and the model's 1 is h1.
                st.outline != null && st.outline!! in 0..8 -> (st.outline!! + 1).coerceAtMost(6)
                st.style != null -> headingOfStyle[st.style!!]
                else -> null
            } ?: 0

            val block = RichBlock.Paragraph(
                runs = runs,
                heading = heading,
                // A marker with no text under it (a blank list item) has
                // nothing to attach to.
                marker = marker?.takeIf { runs.isNotEmpty() },
                level = if (marker == null) 0 else st.listLevel,
                align = st.align,
                rtl = st.rtl,
            )
            // A paragraph outside a table closes any table that was being built, so text after the
            // last `\row` follows the table.
            if (st.inTable) {
                flow.cellParagraphs.add(block)
            } else {
                flushTable(flow)
                flow.blocks.add(block)
            }
        }

        private fun endCell(flow: Flow, st: State) {
            st.inTable = true
            endParagraph(flow, st)
            // Empty paragraphs are dropped from a cell, but an empty cell is still added so
            // columns stay aligned.
            flow.rowCells.add(RichBlock.Cell(flow.cellParagraphs.filter { it.runs.isNotEmpty() }))
            flow.cellParagraphs = ArrayList()
        }

        private fun endRow(flow: Flow) {
            // A `\row` with no cells adds no row.
            if (flow.rowCells.isNotEmpty()) flow.rows.add(flow.rowCells)
            flow.rowCells = ArrayList()
        }

        /** A flow that ended mid-row (no `\row`) still yields its table. */
        private fun flushTable(flow: Flow) {
            if (flow.cellParagraphs.isNotEmpty()) {
                // Unlike endCell, the remaining paragraphs are kept as they are, empty ones
                // included.
                flow.rowCells.add(RichBlock.Cell(flow.cellParagraphs))
                flow.cellParagraphs = ArrayList()
            }
            endRow(flow)
            if (flow.rows.isEmpty()) return
            flow.blocks.add(RichBlock.Table(flow.rows))
            flow.rows = ArrayList()
        }

        /** Drops leading and repeated empty paragraphs, and trailing ones. */
        private fun tidy(blocks: List<RichBlock>): List<RichBlock> {
            val out = ArrayList<RichBlock>()
            for (block in blocks) {
                val empty = block is RichBlock.Paragraph && block.runs.isEmpty()
                // An empty paragraph is kept only after non-empty content, so runs of blank
                // paragraphs collapse to one.
                if (empty && (out.isEmpty() || (out.last() as? RichBlock.Paragraph)?.runs?.isEmpty() == true)) {
                    continue
                }
                out.add(block)
            }
            // Trailing empty paragraphs carry nothing.
            while ((out.lastOrNull() as? RichBlock.Paragraph)?.runs?.isEmpty() == true) {
                out.removeLast()
            }
            return out
        }

    }

    // ─── Code pages ───────────────────────────────────────────────────────────────

    /** The code page a `\fcharset` value stands for. */
    private fun codePageOfCharset(charset: Int): Int? = when (charset) {
        0, 2 -> 1252 // ANSI, SYMBOL
        128 -> 932 // SHIFTJIS
        129 -> 949 // HANGUL
        130 -> 1361 // JOHAB
        134 -> 936 // GB2312
        136 -> 950 // CHINESEBIG5
        161 -> 1253 // GREEK
        162 -> 1254 // TURKISH
        163 -> 1258 // VIETNAMESE
        177 -> 1255 // HEBREW
        178 -> 1256 // ARABIC
        186 -> 1257 // BALTIC
        204 -> 1251 // RUSSIAN
        222 -> 874 // THAI
        238 -> 1250 // EASTEUROPE
        255 -> 850 // OEM
        77 -> 10000 // MAC
        254 -> 437 // PC
        else -> null
    }

    /** The platform charset that [codePage] names, or null if this JVM cannot say it. */
    internal fun charsetOf(codePage: Int): Charset? {
        val names = when (codePage) {
            874 -> listOf("x-windows-874", "TIS-620")
            932 -> listOf("windows-31j", "MS932", "Shift_JIS")
            936 -> listOf("GBK", "x-mswin-936", "GB2312")
            949 -> listOf("x-windows-949", "EUC-KR")
            950 -> listOf("x-windows-950", "Big5")
            1361 -> listOf("x-Johab")
            10000 -> listOf("x-MacRoman")
            20127 -> listOf("US-ASCII")
            28591 -> listOf("ISO-8859-1")
            65001 -> listOf("UTF-8")
            else -> listOf("windows-$codePage", "x-windows-$codePage", "IBM$codePage", "cp$codePage", "x-IBM$codePage")
        }
        // Names are tried in order and the first the JVM knows is used; an unknown name yields
        // null rather than throwing.
        return names.firstNotNullOfOrNull { runCatching { Charset.forName(it) }.getOrNull() }
    }
}

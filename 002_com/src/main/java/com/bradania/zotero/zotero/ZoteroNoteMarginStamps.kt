package com.bradania.zotero.zotero

import com.bradania.zotero.annotations.MarginStampNotes
import com.bradania.zotero.annotations.MarginStampQuotation
import com.bradania.zotero.annotations.ThemeMarginStamps

/**
 * Removes the margin stamps a digester wrote into a Zotero note.
 *
 * Only the characters a stamp accounts for are cut. A cut that would leave
 * the note's rendered text different from the text the stamps were removed
 * from is refused, and the note is left as it is.
 */
object ZoteroNoteMarginStamps {
    /** The three note shapes a digester writes. */
    enum class Shape(val ledgerKind: String) {
        THEME("theme"),
        CARD("card"),
        HIGHLIGHTS("notes"),
    }

    /**
     * [html] with the digester's own marks for [stamps] removed, or `null`
     * when [html] carries none.
     */
    fun removing(stamps: Collection<String>, html: String, shape: Shape): String? {
        // Empty stamps or an empty note have nothing to remove.
        if (stamps.isEmpty() || html.isEmpty()) return null
        return when (shape) {
            Shape.HIGHLIGHTS -> removingFromHighlights(stamps, html)
            Shape.THEME, Shape.CARD -> {
                val pruned = withoutLonePassages(stamps, html, shape)
                // The lone passages go first; the run pass then works on what is left. When it
                // finds nothing to cut, the pruned note is the answer, or null when nothing was
                // pruned either.
                removingFromRuns(stamps, pruned ?: html) ?: pruned
            }
        }
    }

    /**
     * Cuts the stamped characters out of every run; `null` when nothing was
     * cut or the runs left behind do not read as the expected text.
     */
    private fun removingFromRuns(stamps: Collection<String>, html: String): String? {
        val all = ArrayList<IntArray>()
        val meant = ArrayList<String>()
        for (run in runs(html)) {
            val found = cuts(run, stamps)
            if (found == null) {
                meant += run.text
                continue
            }
            all += found.first
            meant += found.second
        }
        if (all.isEmpty()) return null
        val out = StringBuilder(html)
        // Cuts are applied from the highest start down, so deleting one range never shifts the
        // offsets of the ranges still to be cut.
        for (cut in all.sortedByDescending { it[0] }) out.delete(cut[0], cut[1])
        val result = out.toString()
        // Runs are compared with plain-space runs collapsed, so a cut that leaves one space where
        // the run had two still passes; any other difference refuses the whole note.
        if (runs(result).map { collapsed(it.text) } != meant.map(::collapsed)) return null
        return result
    }

    /**
     * Whether [html] may contain any of [stamps]: its text, with block
     * boundaries and line breaks read as spaces, holds a stamp form or a
     * part of one.
     */
    fun mayHold(stamps: Collection<String>, html: String): Boolean {
        val text = StringBuilder()
        for (token in ThemeNoteHtmlTree.tokenize(html)) {
            when (token) {
                is ThemeNoteHtmlTree.Token.Text -> text.append(token.text)
                is ThemeNoteHtmlTree.Token.Start -> if (token.name == "br" || token.name in BLOCKS) text.append(' ')
                is ThemeNoteHtmlTree.Token.End -> if (token.name == "br" || token.name in BLOCKS) text.append(' ')
            }
        }
        val words = spaced(text.toString())
        return MarginStampQuotation.forms(stamps).any { spaced(it) in words } ||
            MarginStampQuotation.holdsPart(stamps, words)
    }

    /** [text] with every stretch of spaces and line breaks turned into one space. */
    private fun spaced(text: String): String = buildString(text.length) {
        for (ch in text) when {
            ch.isHtmlSpace() || MarginStampQuotation.isNewline(ch) || ch == '\u3000' ->
                if (isEmpty() || last() != ' ') append(' ')
            else -> append(ch)
        }
    }

    /** [text] with runs of plain spaces collapsed to one. */
    private fun collapsed(text: String): String = buildString(text.length) {
        for (ch in text) if (ch != ' ' || isEmpty() || last() != ' ') append(ch)
    }

    // --- The note's own text, whole runs at a time --------------------------

    /**
     * The note ranges to cut from one [Run] and the text the run should read
     * afterwards, or `null` when the stamps cannot be cut out unit by unit.
     */
    private fun cuts(run: Run, stamps: Collection<String>): Pair<List<IntArray>, String>? {
        // Too short to hold a stamp and a passage.
        if (run.text.length < 16) return null
        val went = MarginStampQuotation.removing(stamps, run.text) ?: return null
        // A run of nothing but stamps is left alone.
        if (went.isBlank()) return null
        // A separator that borders a citation stays, even when the stamp
        // removal took it.
        val isSeparator = MarginStampQuotation::isSeparator
        // The separators bordering a citation are put back on whichever side of the run touches
        // one, so the text still reads properly next to the citation.
        var expanded = went
        if (run.softAfter && run.text.isNotEmpty() && isSeparator(run.text.last()) &&
            (expanded.lastOrNull()?.let(isSeparator) != true)
        ) {
            expanded += run.text.last()
        }
        if (run.softBefore && run.text.isNotEmpty() && isSeparator(run.text.first()) &&
            (expanded.firstOrNull()?.let(isSeparator) != true)
        ) {
            expanded = run.text.first() + expanded
        }
        val anchors = anchors(run.text, stamps)
        val drop = dropped(run.text, expanded, anchors) ?: return null
        val cuts = ArrayList<IntArray>()
        var start = 0
        for (unit in run.units) {
            val end = start + unit.text.length
            // Count the dropped characters inside this unit. An entity or a tag is one unit, so
            // cutting part of it would corrupt the markup.
            val n = (start until end).count { drop[it] }
            when (n) {
                0 -> {}
                end - start -> cuts += intArrayOf(unit.start, unit.end)
                // A unit can only go whole.
                else -> return null
            }
            start = end
        }
        return if (cuts.isEmpty()) null else cuts to expanded
    }

    /**
     * Which characters of [run] must go to leave [went]: characters are
     * matched in order, and an anchored stamp is dropped whole when the rest
     * of [went] still fits after it. `null` when [went] cannot be matched.
     */
    private fun dropped(run: String, went: String, anchors: Map<Int, Int>): BooleanArray? {
        val drop = BooleanArray(run.length)
        var at = 0
        var run_ = 0
        while (run_ < run.length) {
            val stamp = anchors[run_]
            // An anchored stamp is skipped whole only when the rest of the wanted text still
            // matches after it; otherwise it falls back to matching one character at a time.
            if (stamp != null && isSubsequence(went, at, run, stamp)) {
                for (j in run_ until stamp) drop[j] = true
                run_ = stamp
            } else if (at < went.length && run[run_] == went[at]) {
                at++
                run_++
            } else {
                drop[run_] = true
                run_++
            }
        }
        // Every character of the wanted text must be matched in order, or the run cannot be cut to
        // it.
        return if (at == went.length) drop else null
    }

    /**
     * Start and end of every non-overlapping occurrence of a stamp form in
     * [run]; forms listed first claim their positions first.
     */
    private fun anchors(run: String, stamps: Collection<String>): Map<Int, Int> {
        val forms = MarginStampQuotation.forms(stamps)
        val taken = BooleanArray(run.length)
        val anchors = HashMap<Int, Int>()
        for (stamp in forms) {
            var at = 0
            while (at + stamp.length <= run.length) {
                val end = at + stamp.length
                // A form matches only where none of its characters is already claimed, so an
                // earlier form wins when two forms overlap.
                if (taken[at] || !run.startsWith(stamp, at) || (at until end).any(taken::get)) {
                    at++
                    continue
                }
                anchors[at] = end
                for (j in at until end) taken[j] = true
                // The scan resumes past the match, so occurrences of one form never overlap.
                at = end
            }
        }
        return anchors
    }

    /** Whether [needle] from [from] is a subsequence of [haystack] from [start]. */
    private fun isSubsequence(needle: String, from: Int, haystack: String, start: Int): Boolean {
        var at = from
        var run = start
        while (at < needle.length && run < haystack.length) {
            if (haystack[run] == needle[at]) at++
            run++
        }
        return at == needle.length
    }

    /** One stretch of inline text, bounded by block elements and citations. */
    private class Run {
        val units = ArrayList<Unit>()

        /** A citation comes right before this run. */
        var softBefore = false

        /** A citation comes right after this run. */
        var softAfter = false

        val text: String get() = units.joinToString("") { it.text }
    }

    /** One rendered string and the note range that wrote it. */
    private class Unit(val text: String, val start: Int, var end: Int, val isSpace: Boolean)

    private fun runs(note: String): List<Run> {
        val runs = ArrayList<Run>()
        var run = Run()
        var at = 0
        val referenced = OPAQUE

        fun addUnit(text: String, start: Int, end: Int, isSpace: Boolean = false) {
            val last = run.units.lastOrNull()
            // Adjacent spaces merge into one unit.
            if (isSpace && last != null && last.isSpace && last.end == start) {
                last.end = end
            } else {
                run.units += Unit(text, start, end, isSpace)
            }
        }

        fun closeRun(soft: Boolean): Run {
            run.softAfter = soft
            // Runs with no units are dropped. The next run is told whether a citation came just
            // before it.
            if (run.units.isNotEmpty()) runs += run
            return Run().also { it.softBefore = soft }
        }

        while (at < note.length) {
            if (note[at] == '<') {
                val markupEnd = ThemeNoteHtmlTree.markupEnd(note, at)
                if (markupEnd != null) {
                    at = markupEnd
                    continue
                }
                val tag = ThemeNoteHtmlTree.tagAt(note, at)
                if (tag != null) {
                    when {
                        // Closing a block or an opaque element ends the run. Other end tags, like
                        // inline ones, leave it running.
                        tag.isEnd -> if (tag.name in BLOCKS || tag.name in referenced) {
                            run = closeRun(false)
                        }
                        tag.name == "br" -> addUnit("\n", at, tag.end)
                        tag.name in referenced -> {
                            run = closeRun(false)
                            // The body of an opaque element is skipped up to its first closing
                            // tag; without one, the rest of the note is skipped.
                            at = if (tag.selfClosing) tag.end else closing(tag.name, note, tag.end) ?: note.length
                            continue
                        }
                        isCitation(tag) -> {
                            run = closeRun(true)
                            // A citation's body is skipped up to its nested matching end tag, so
                            // its text never joins a run, and the runs on either side are marked
                            // as bordering it.
                            at = if (tag.selfClosing) tag.end else matchingEnd(tag.name, note, tag.end) ?: note.length
                            continue
                        }
                        tag.name in BLOCKS -> run = closeRun(false)
                    }
                    at = tag.end
                    continue
                }
            }
            if (note[at] == '&') {
                val name = entityEnd(note, at)
                if (name != null) {
                    val raw = note.substring(at, name + 1)
                    val text = ThemeNoteHtmlTree.decodeEntities(raw)
                    // A candidate that decodes to itself is not an entity, so its '&' is read as a
                    // plain character below.
                    if (text != raw) {
                        // A space written as an entity counts as a space.
                        if (text.length == 1 && text[0].isHtmlSpace()) addUnit(" ", at, name + 1, isSpace = true)
                        else addUnit(text, at, name + 1)
                        at = name + 1
                        continue
                    }
                }
            }
            if (note[at].isHtmlSpace()) addUnit(" ", at, at + 1, isSpace = true) else addUnit(note[at].toString(), at, at + 1)
            at++
        }
        closeRun(false)
        return runs
    }

    /** The `;` that ends an entity starting at [at] within 33 code points, or `null`. */
    private fun entityEnd(note: String, at: Int): Int? {
        var i = at + 1
        var n = 0
        // A '&' with no ';' within 33 code points is not an entity.
        while (i < note.length && n < 33) {
            if (note[i] == ';') return i
            i += Character.charCount(note.codePointAt(i))
            n++
        }
        return null
    }

    /** A Zotero citation, as a digester writes one. */
    private fun isCitation(tag: ThemeNoteHtmlTree.Tag): Boolean = when (tag.name) {
        "span" -> tag.attributes["class"].orEmpty().split(' ', '\t', '\n').any { it.lowercase() == "citation" }
        "a" -> tag.attributes["href"].orEmpty().trim().lowercase().startsWith("zotero:")
        else -> false
    }

    /** Elements whose bodies carry no note text. */
    private val OPAQUE = setOf("script", "style", "template", "title")

    /** Elements that end a run of inline text. */
    private val BLOCKS = setOf(
        "address", "article", "aside", "blockquote", "body", "caption", "center", "col", "colgroup",
        "dd", "details", "div", "dl", "dt", "fieldset", "figcaption", "figure", "footer", "form",
        "h1", "h2", "h3", "h4", "h5", "h6", "head", "header", "hr", "html", "li", "link", "main",
        "meta", "nav", "ol", "p", "pre", "section", "summary", "table", "tbody", "td", "tfoot",
        "th", "thead", "tr", "ul",
    )

    private fun Char.isHtmlSpace(): Boolean =
        this == ' ' || this == '\t' || this == '\n' || this == '\r' || this == '\u000C' || this == '\u00A0'

    /** The index past the `</name>` closing an element opened before [from], or `null`. */
    private fun matchingEnd(name: String, note: String, from: Int): Int? {
        var depth = 1
        var at = from
        while (at < note.length) {
            if (note[at] != '<') { at++; continue }
            val markupEnd = ThemeNoteHtmlTree.markupEnd(note, at)
            if (markupEnd != null) { at = markupEnd; continue }
            val tag = ThemeNoteHtmlTree.tagAt(note, at)
            if (tag != null) {
                if (tag.name == name) when {
                    // Nested elements of the same name raise the depth, so the end tag returned is
                    // the one that closes the element opened before from.
                    tag.isEnd -> if (--depth == 0) return tag.end
                    !tag.selfClosing -> depth++
                }
                at = tag.end
                continue
            }
            at++
        }
        return null
    }

    /**
     * The index past the first `</name>` from [from], the end of [note] when
     * that tag has no `>`, or `null` when there is none.
     */
    private fun closing(name: String, note: String, from: Int): Int? {
        val opening = "</$name"
        val at = ThemeNoteHtmlTree.indexOf(opening, note, from) ?: return null
        return ThemeNoteHtmlTree.indexOf(">", note, at)?.plus(1) ?: note.length
    }

    /**
     * [note] without the passages that held nothing but the removed stamps,
     * or `null` when there were none.
     */
    private fun withoutLonePassages(stamps: Collection<String>, note: String, shape: Shape): String? {
        val cuts = ArrayList<IntArray>()
        when (shape) {
            // A theme note holds its passages in blockquotes.
            Shape.THEME -> {
                var at = 0
                while (at < note.length) {
                    val i = note.indexOf('<', at)
                    if (i < 0) break
                    val markupEnd = ThemeNoteHtmlTree.markupEnd(note, i)
                    if (markupEnd != null) { at = markupEnd; continue }
                    val tag = ThemeNoteHtmlTree.tagAt(note, i)
                    if (tag == null) { at = i + 1; continue }
                    if (!tag.isEnd && !tag.selfClosing && tag.name == "blockquote") {
                        // When a blockquote never closes, the scan stops and no later blockquote
                        // is checked.
                        val end = matchingEnd("blockquote", note, tag.end) ?: break
                        if (isLonePassage(stamps, note.substring(i, end))) cuts += intArrayOf(i, end)
                        at = end
                    } else {
                        at = tag.end
                    }
                }
            }
            // A card holds its passages in the fixed CARD_PASSAGE form.
            Shape.CARD -> {
                val forms = MarginStampNotes.htmlForms(stamps)
                for (match in CARD_PASSAGE.findAll(note)) {
                    val name = match.groupValues[1]
                    // A passage goes only when removing the stamp forms from its trailing name
                    // leaves exactly nothing; null, meaning no stamp was found, keeps it.
                    if (MarginStampQuotation.removing(forms, name) == "") cuts += intArrayOf(match.range.first, match.range.last + 1)
                }
            }
            Shape.HIGHLIGHTS -> return null
        }
        if (cuts.isEmpty()) return null
        val out = StringBuilder(note)
        for (cut in cuts.sortedByDescending { it[0] }) {
            // The line break after a passage goes with it. On a card, the
            // heading right before the passage goes too when an emphasized
            // paragraph follows.
            var end = cut[1]
            if (end < out.length && out[end] == '\n') end++
            var start = cut[0]
            if (shape == Shape.CARD) {
                // The heading must end right where the passage starts, and the passage must be
                // followed by "<p><em>", before the heading goes with it.
                val stand = CARD_HEADING.find(out.substring(0, start))
                if (stand != null && stand.range.last + 1 == start && out.startsWith("<p><em>", end)) start = stand.range.first
            }
            out.delete(start, end)
        }
        return out.toString()
    }

    private val CARD_HEADING = Regex("<h2>[^<]*</h2>\\n$")

    /**
     * Whether one blockquote holds a cited passage and nothing left over once
     * [stamps] and citations are removed.
     */
    private fun isLonePassage(stamps: Collection<String>, element: String): Boolean {
        val parts = runs(element)
        val readable = parts.any { it.softBefore || it.softAfter } ||
            ThemeMarginStamps.CITATION.containsMatchIn(parts.joinToString("\n") { it.text })
        // A blockquote with no citation, either as an element or in its text, is never taken for a
        // passage.
        if (!readable) return false
        val left = MarginStampQuotation.removing(stamps, parts.joinToString("\n") { it.text }) ?: return false
        // Citations are removed too, so a blockquote holding only a stamp and its citation counts
        // as lone.
        return ThemeMarginStamps.leavesNoWords(ThemeMarginStamps.CITATION.replace(left, ""))
    }

    private val CARD_PASSAGE = Regex("<blockquote><p>\\[P\\d+\\] (?:<a [^>]*>[^<]*</a>|[^<]*?) — ([^<]*)</p></blockquote>")

    /** Every highlight paragraph with its marks removed; `null` if none carried one. */
    private fun removingFromHighlights(stamps: Collection<String>, note: String): String? {
        val forms = MarginStampNotes.htmlForms(stamps)
        // With no HTML forms for the stamps there is nothing to match.
        if (forms.isEmpty()) return null
        var cut = false
        // Whole paragraphs go first. The inline pass then only sees highlights that keep some
        // words.
        val pruned = HIGHLIGHT_PARAGRAPH.replace(note) { m ->
            // A highlight paragraph that held only stamps goes entirely.
            if (MarginStampQuotation.removing(forms, m.groupValues[1]) == "") "".also { cut = true } else m.value
        }
        val out = HIGHLIGHT.replace(pruned) { m ->
            val words = MarginStampQuotation.removing(forms, m.groupValues[2]) ?: return@replace m.value
            cut = true
            m.groupValues[1] + words + m.groupValues[3]
        }
        return if (cut) out else null
    }

    private val HIGHLIGHT = Regex("(<span class=\"highlight\" data-annotation=\"[^\"]*\"><span style=\"[^\"]*\">)([^<]*)(</span></span>)")
    private val HIGHLIGHT_PARAGRAPH = Regex("<p><span class=\"highlight\" data-annotation=\"[^\"]*\"><span style=\"[^\"]*\">([^<]*)</span></span>(?: \\(<a href=\"[^\"]*\">[^<]*</a>\\))?</p>")

    // --- The settled state --------------------------------------------------

    /**
     * How [clean] settled the note: [Gone] when it could not be read, [Clean]
     * when it held no marks, [Cleaned] when the cleaned note was written.
     */
    sealed interface Outcome {
        data object Gone : Outcome
        data class Clean(val version: Int, val html: String) : Outcome
        data class Cleaned(val from: Int, val to: Int?, val html: String) : Outcome
    }

    /**
     * Removes the digester's marks from a note Zotero holds. The note is read
     * fresh on each of at most two attempts; a version conflict on the write
     * starts the next attempt.
     *
     * `null` when both attempts ran into a conflict.
     */
    suspend fun clean(
        stamps: Collection<String>,
        read: suspend () -> ThemeZoteroNoteState?,
        shape: Shape,
        write: suspend (html: String, ifVersion: Int) -> Int?,
    ): Outcome? {
        // Only two attempts are made, so a note that keeps changing ends in null rather than
        // looping forever.
        repeat(2) {
            // A note that cannot be read is Gone, and no write is tried.
            val current = read() ?: return Outcome.Gone
            val stripped = removing(stamps, current.html, shape) ?: return Outcome.Clean(current.version, current.html)
            try {
                // The write is conditional on the version just read, so a note changed in between
                // raises a conflict rather than being overwritten.
                return Outcome.Cleaned(current.version, write(stripped, current.version), stripped)
            } catch (e: ZoteroConflictException) {
                // The next attempt reads the note again.
            }
        }
        return null
    }
}

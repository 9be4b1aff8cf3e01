package com.bradania.desktop.companion

import com.bradania.desktop.companion.XmlParts.local
import org.w3c.dom.Element
import org.w3c.dom.Text

/**
 * Reading Open Document Text with no document library present.
 *
 * The file is a ZIP of XML: a body of paragraphs, lists and tables, and styles
 * parts that say how each paragraph, span and list looks. So the tree is kept,
 * and formatting is taken from what the styles declare about weight, slant,
 * underline, strike-through, alignment, direction and outline level.
 *
 * What is drawn rather than typed leaves one picture mark, except a frame's
 * text box, whose text is read.
 */
internal object OdtParser {

    fun parse(bytes: ByteArray, password: String? = null): RichDocument {
        // A package encrypted as a whole carries no plain content.xml; it is
        // opened first and then read as an ordinary document, whose parts the
        // manifest may mark as encrypted individually too.
        val outer = XmlParts.unzip(bytes, parts)
        val sealed = outer["encrypted-package"]
        // The encrypted package is opened only when no plain content.xml stands beside it, so a
        // package that carries both is read as it is.
        val files = if (sealed != null && outer["content.xml"] == null) {
            XmlParts.unzip(
                OdfEncryption.decryptPackage(outer["META-INF/manifest.xml"], sealed, password),
                parts,
            )
        } else outer
        val manifest = files["META-INF/manifest.xml"]
        val sealing = manifest?.let { OdfEncryption.partsOf(it) } ?: emptyMap()
        val raw = listOf("content.xml", "styles.xml").mapNotNull { name ->
            val bytesPart = files[name] ?: return@mapNotNull null
            val sealedPart = sealing[name]
            // A part with no manifest entry is taken as stored. A listed part is replaced by what
            // decrypt returns, and the raw bytes are used only when that is null.
            name to (sealedPart?.decrypt(bytesPart, password) ?: bytesPart)
        }.toMap()
        val content = raw["content.xml"] ?: throw UnreadableDocumentException("no content.xml")
        return try {
            val document = XmlParts.dom(content)
            val styles = Styles()
            // styles.xml is loaded before content.xml. A name defined in both ends up with the
            // content part's definition, because the later put replaces the earlier one.
            raw["styles.xml"]?.let { styles.load(XmlParts.dom(it)) }
            // Styles are declared inside the content part as well,
            // so the same collector reads both.
            styles.load(document)
            // The text element must sit under body; a spreadsheet or drawing body has none and is
            // refused.
            val text = XmlParts.child(document, "body")?.let { XmlParts.child(it, "text") }
            text?.let { Reader(styles).read(it) } ?: throw UnreadableDocumentException("not a text document")
        } catch (e: UnreadableDocumentException) {
            // Our own errors pass through unchanged, so "not a text document" is not rewrapped as
            // a parse failure by the catch below.
            throw e
        } catch (e: Exception) {
            throw UnreadableDocumentException("content.xml does not parse", e)
        }
    }

    /** A definition resolved just far enough to answer what the document asks. */
    private class Style(
        val displayName: String,
        val parent: String?,
        val marks: Marks,
        val align: RichBlock.Align?,
        val rtl: Boolean?,
        /** Default outline level, when positive. */
        val outline: Int?,
    )

    private class ListLevel(
        val bullet: Boolean,
        /** Number format - "1", "a", "I", or empty for unnumbered levels. */
        val format: String,
        val prefix: String,
        val suffix: String,
        val start: Int,
        val display: Int,
    )

    private class Styles {
        private val text = HashMap<String, Style>()
        /**
         * Text and paragraph styles are kept apart, because the same name may exist in both
         * families.
         */
        private val paragraph = HashMap<String, Style>()
        val lists = HashMap<String, Map<Int, ListLevel>>()

        fun load(root: Element) {
            // Both the shared and the per-document set, in one pass over the tree.
            for (scope in XmlParts.children(root)) {
                val local = scope.local
                if (local != "styles" && local != "automatic-styles") continue
                for (style in XmlParts.children(scope)) {
                    when (style.local) {
                        "style" -> add(style)
                        "list-style" -> XmlParts.attr(style, "name")?.let { name ->
                            lists[name] = levels(style)
                        }
                    }
                }
            }
        }

        private fun add(style: Element) {
            val name = XmlParts.attr(style, "name") ?: return
            // A style with no family, or with one other than text or paragraph, is not recorded.
            val family = XmlParts.attr(style, "family") ?: return
            val target = when (family) {
                "text" -> text
                "paragraph" -> paragraph
                else -> return
            }
            val props = XmlParts.child(style, "text-properties")
            val para = XmlParts.child(style, "paragraph-properties")
            target[name] = Style(
                displayName = XmlParts.attr(style, "display-name") ?: name,
                parent = XmlParts.attr(style, "parent-style-name"),
                marks = Marks(
                    bold = props?.let { XmlParts.attr(it, "font-weight") }?.let { it == "bold" || (it.toIntOrNull() ?: 0) >= 600 },
                    italic = props?.let { XmlParts.attr(it, "font-style") }?.let { it == "italic" || it == "oblique" },
                    underline = props?.let { XmlParts.attr(it, "text-underline-style") }?.let { it != "none" },
                    strike = (props?.let { XmlParts.attr(it, "text-line-through-style") }
                        ?: props?.let { XmlParts.attr(it, "text-line-through-type") })?.let { it != "none" },
                ),
                align = para?.let { XmlParts.attr(it, "text-align") }?.let {
                    when (it) {
                        "center" -> RichBlock.Align.CENTER
                        "end", "right" -> RichBlock.Align.END
                        else -> RichBlock.Align.START
                    }
                },
                rtl = para?.let { XmlParts.attr(it, "writing-mode") }?.startsWith("rl"),
                outline = XmlParts.attr(style, "default-outline-level")?.toIntOrNull()?.takeIf { it > 0 },
            )
        }

        private fun levels(listStyle: Element): Map<Int, ListLevel> {
            val out = HashMap<Int, ListLevel>()
            for (level in XmlParts.children(listStyle)) {
                // A level entry without a usable level number is skipped entirely.
                val n = XmlParts.attr(level, "level")?.toIntOrNull() ?: continue
                when (level.local) {
                    "list-level-style-bullet", "list-level-style-image" ->
                        out[n] = ListLevel(true, "", "", "", 1, 1)

                    "list-level-style-number" -> {
                        out[n] = ListLevel(
                            bullet = false,
                            format = XmlParts.attr(level, "num-format") ?: "",
                            prefix = XmlParts.attr(level, "num-prefix") ?: "",
                            suffix = XmlParts.attr(level, "num-suffix") ?: "",
                            start = XmlParts.attr(level, "start-value")?.toIntOrNull() ?: 1,
                            display = (XmlParts.attr(level, "display-levels")?.toIntOrNull() ?: 1).coerceAtLeast(1),
                        )
                    }
                }
            }
            return out
        }

        private fun chain(family: String, name: String?): List<Style> {
            val table = if (family == "text") text else paragraph
            val out = ArrayList<Style>()
            var current = name
            // The walk stops after 12 styles, which also ends a parent cycle such as a style
            // naming itself.
            while (current != null && out.size < 12) {
                // An unknown name ends the chain at that point, so an undefined parent simply
                // contributes nothing.
                val style = table[current] ?: break
                out.add(style)
                current = style.parent
            }
            return out
        }

        /** Attributes resolve through the parent chain, root outward. */
        fun marks(family: String, name: String?): Marks =
            chain(family, name).asReversed().fold(Marks()) { acc, style -> acc.with(style.marks) }

        fun align(name: String?): RichBlock.Align =
            chain("paragraph", name).firstNotNullOfOrNull { it.align } ?: RichBlock.Align.START

        fun rtl(name: String?): Boolean =
            chain("paragraph", name).firstNotNullOfOrNull { it.rtl } == true

        fun heading(name: String?): Int {
            // Title and Subtitle are matched on display name anywhere in the chain. That match
            // wins over any outline level.
            for (style in chain("paragraph", name)) {
                when (style.displayName.lowercase()) {
                    "title" -> return 1
                    "subtitle" -> return 2
                }
            }
            // A written-down outline level is meaning too; the letter after
            // "Heading" never is.
            val level = chain("paragraph", name).firstNotNullOfOrNull { it.outline } ?: return 0
            // Levels deeper than 6 are all rendered as level 6.
            return level.coerceAtMost(MAX_HEADING)
        }
    }

    private data class Marks(
        val bold: Boolean? = null,
        val italic: Boolean? = null,
        val underline: Boolean? = null,
        val strike: Boolean? = null,
    ) {
        /**
         * Only marks that the overriding set actually states replace the current ones; a null
         * leaves the current value.
         */
        fun with(over: Marks): Marks = Marks(
            bold = over.bold ?: bold,
            italic = over.italic ?: italic,
            underline = over.underline ?: underline,
            strike = over.strike ?: strike,
        )
    }

    private class Reader(private val styles: Styles) {

        /** Notes render at the foot of the whole document. */
        private val footnotes = ArrayList<RichBlock>()
        private val endnotes = ArrayList<RichBlock>()
        private var footnoteCount = 0
        private var endnoteCount = 0

        /** Counters by list style, for a later list that continues the numbering. */
        private val lastCounters = HashMap<String?, IntArray>()

        fun read(text: Element): RichDocument {
            val blocks = ArrayList<RichBlock>()
            blocks(text, blocks)
            // The rule and the notes appear only when at least one note was read.
            if (footnotes.isNotEmpty() || endnotes.isNotEmpty()) {
                blocks.add(RichBlock.Rule)
                blocks.addAll(footnotes)
                blocks.addAll(endnotes)
            }
            return RichDocument(blocks)
        }

        /**
         * Containers are flattened rather than preserved: a section or an index
         * is read in place, and only its contents are kept.
         */
        private fun blocks(parent: Element, out: MutableList<RichBlock>) {
            for (child in XmlParts.children(parent)) {
                when (child.local) {
                    "h", "p" -> out.add(paragraph(child))
                    "list" -> list(child, inherited = null, level = 0, counters = null, out = out)
                    "table" -> out.add(table(child))
                    // Containers: what they carry is readable, the wrapper is not.
                    "section", "table-of-content", "alphabetical-index", "bibliography",
                    "illustration-index", "index-body", "index-title", "user-index",
                    "object-index", "table-index", "numbered-paragraph" -> blocks(child, out)
                    // A frame is usually a picture and occasionally a text
                    // box; only the second is anything but decoration.
                    "frame" -> {
                        val runs = ArrayList<RichRun>()
                        drawn(child, Marks(), runs)
                        out.add(RichBlock.Paragraph(XmlParts.mergeRuns(runs)))
                    }
                    // Shapes and groups standing on their own leave a picture mark.
                    "g", "custom-shape" -> {
                        val runs = ArrayList<RichRun>()
                        drawn(child, Marks(), runs)
                        out.add(RichBlock.Paragraph(XmlParts.mergeRuns(runs)))
                    }
                }
            }
        }

        private fun paragraph(el: Element, marker: String? = null, level: Int = 0): RichBlock.Paragraph {
            val style = XmlParts.attr(el, "style-name")
            val heading = if (el.local == "h") {
                (XmlParts.attr(el, "outline-level")?.toIntOrNull() ?: 1).coerceIn(1, MAX_HEADING)
            } else styles.heading(style)
            val runs = ArrayList<RichRun>()
            Inline(runs).walk(el, styles.marks("paragraph", style))
            // Trailing spaces at the end of the paragraph are dropped.
            val body = trimmedEnd(XmlParts.mergeRuns(runs))
            return RichBlock.Paragraph(
                runs = body,
                heading = heading,
                marker = marker.takeIf { body.isNotEmpty() },
                level = level,
                align = styles.align(style),
                rtl = styles.rtl(style),
            )
        }

        private fun trimmedEnd(runs: List<RichRun>): List<RichRun> {
            val last = runs.lastOrNull() ?: return runs
            if (last.kind != RichRun.Kind.TEXT || !last.text.endsWith(' ')) return runs
            val trimmed = last.text.trimEnd(' ')
            // Only the last run is trimmed. Spaces in an earlier run stay when the last run is not
            // text.
            return if (trimmed.isEmpty()) runs.dropLast(1) else runs.dropLast(1) + last.copy(text = trimmed)
        }

        private fun list(el: Element, inherited: String?, level: Int, counters: IntArray?, out: MutableList<RichBlock>) {
            val name = XmlParts.attr(el, "style-name") ?: inherited
            val defs = styles.lists[name]
            // A list takes over the counters of the last list of its style only
            // when it says it continues; a nested list shares its parent's.
            val track = counters ?: run {
                val continues = XmlParts.attr(el, "continue-numbering") == "true" ||
                    XmlParts.attr(el, "continue-list") != null
                val shared = lastCounters[name]
                val fresh = (if (continues) shared else null)
                    ?: IntArray(10) { (defs?.get(it + 1)?.start ?: 1) - 1 }
                // Even a fresh array is remembered, so a later list of the same style that
                // continues can pick it up.
                lastCounters[name] = fresh
                fresh
            }
            // Depth is clamped to the ten counter slots, so lists nested deeper share slot 9.
            val depth = level.coerceIn(0, 9)
            for (item in XmlParts.children(el)) {
                if (item.local != "list-item" && item.local != "list-header") continue
                // A restart is per item and applies to its number.
                XmlParts.attr(item, "start-value")?.toIntOrNull()?.let { track[depth] = it - 1 }
                // A list-header gets no marker, and within an item only the first paragraph does.
                var first = item.local == "list-item"
                for (child in XmlParts.children(item)) {
                    when (child.local) {
                        "h", "p" -> {
                            val mark = if (first) next(defs, track, depth) else null
                            first = false
                            out.add(paragraph(child, mark, depth))
                        }
                        "list" -> list(child, name, level + 1, track, out)
                    }
                }
            }
        }

        /**
         * Counts the item at this level, resets the deeper levels, and renders
         * the marker: a bullet for bullet levels and levels with no definition,
         * nothing for a level without a number format, otherwise the numbers of
         * the displayed levels joined by dots.
         */
        private fun next(defs: Map<Int, ListLevel>?, track: IntArray, depth: Int): String? {
            track[depth]++
            for (deeper in depth + 1..9) track[deeper] = (defs?.get(deeper + 1)?.start ?: 1) - 1
            val level = defs?.get(depth + 1) ?: return ListNumbers.BULLETS[depth % ListNumbers.BULLETS.size]
            if (level.bullet) return ListNumbers.BULLETS[depth % ListNumbers.BULLETS.size]
            if (level.format.isEmpty()) return null
            // With display set to 3 at depth 2, depths 0..2 are joined as "1.2.3". Levels that are
            // bullets or have no format drop out of the join.
            val rendered = ((depth - level.display + 1).coerceAtLeast(0)..depth)
                .mapNotNull { up ->
                    val def = defs?.get(up + 1) ?: return@mapNotNull null
                    if (def.bullet || def.format.isEmpty()) return@mapNotNull null
                    // A number below the level's start, for a level not yet counted, is shown as
                    // the start.
                    format(track[up].coerceAtLeast(def.start), def.format)
                }.joinToString(".")
            return level.prefix + rendered + level.suffix
        }

        private fun format(n: Int, format: String): String = when (format) {
            "a" -> ListNumbers.letters(n)
            "A" -> ListNumbers.letters(n).uppercase()
            "I" -> ListNumbers.roman(n).uppercase()
            "i" -> ListNumbers.roman(n)
            else -> n.toString()
        }

        private fun table(tbl: Element): RichBlock.Table {
            val rows = ArrayList<List<RichBlock.Cell>>()
            rowsOf(rows, tbl)
            return RichBlock.Table(rows)
        }

        private fun rowsOf(rows: ArrayList<List<RichBlock.Cell>>, parent: Element) {
            // Row groups, row sets and header rows are wrappers; their rows are
            // read in place.
            for (child in XmlParts.children(parent)) {
                when (child.local) {
                    "table-row-group", "table-rows", "table-header-rows" -> rowsOf(rows, child)
                    "table-row" -> {
                        val cells = ArrayList<RichBlock.Cell>()
                        for (cell in XmlParts.children(child)) {
                            if (cell.local != "table-cell") continue
                            val shell = ArrayList<RichBlock>()
                            blocks(cell, shell)
                            val paragraphs = flatten(shell)
                            val span = XmlParts.attr(cell, "number-columns-spanned")
                                ?.toIntOrNull()?.coerceIn(1, 63) ?: 1
                            val made = RichBlock.Cell(paragraphs, span)
                            // The repeat count says how many identical cells stand
                            // in for this one.
                            val copies = XmlParts.attr(cell, "number-columns-repeated")
                                ?.toIntOrNull()?.coerceIn(1, 63) ?: 1
                            // All copies share the same Cell instance.
                            repeat(copies) { cells.add(made) }
                        }
                        // A row without any cells is left out of the table.
                        if (cells.isNotEmpty()) rows.add(cells)
                    }
                }
            }
        }

        /** A cell holds flat paragraphs; whatever was nested is brought forward. */
        private fun flatten(blocks: List<RichBlock>): List<RichBlock.Paragraph> =
            blocks.flatMap { block ->
                when (block) {
                    is RichBlock.Paragraph -> listOf(block)
                    is RichBlock.Table -> block.rows.flatMap { row -> row.flatMap { it.paragraphs } }
                    // A rule is never produced inside a cell, so it is dropped.
                    RichBlock.Rule -> emptyList()
                }
            }.filter { it.runs.isNotEmpty() }

        /**
         * Whatever is drawn rather than typed. A frame holding a text box gives
         * that box's text; anything else leaves one mark of the original drawing.
         */
        private fun drawn(el: Element, marks: Marks, out: MutableList<RichRun>) {
            // Frames are where actual text boxes live; everything else that is
            // drawn has no words of its own.
            val content = if (el.local == "frame") XmlParts.child(el, "text-box") else null
            if (content == null) {
                // The picture mark is an image run with empty text.
                out.add(RichRun("", kind = RichRun.Kind.IMAGE))
                return
            }
            val inner = ArrayList<RichBlock>()
            blocks(content, inner)
            val paragraphs = flatten(inner)
            // Empty paragraphs were already filtered out, so no blank lines are added between
            // boxes.
            paragraphs.forEachIndexed { i, p ->
                // A text box holds blocks; in one line of running text they
                // become separate lines rather than a single ran-together word.
                if (i > 0) out.add(RichRun("\n", marks.bold == true, marks.italic == true, marks.underline == true, marks.strike == true))
                out += p.runs
            }
        }

        /** Footnotes and endnotes are collected and rendered after the body. */
        private fun note(el: Element, out: MutableList<RichRun>) {
            val isEndnote = XmlParts.attr(el, "note-class") == "endnote"
            // The count advances even when the writer's own citation is printed, keeping later
            // automatic numbers in step.
            val ordinal = if (isEndnote) ++endnoteCount else ++footnoteCount
            // What the writer entered is the mark to print; otherwise the count.
            val cited = XmlParts.child(el, "note-citation")?.textContent?.trim()?.ifEmpty { null }
            // Endnotes count in roman numerals, in the same form as the "i" list format; footnotes
            // count in digits.
            val label = cited ?: if (isEndnote) ListNumbers.roman(ordinal) else ordinal.toString()
            out.add(RichRun(label, kind = RichRun.Kind.NOTE_REFERENCE))

            val body = ArrayList<RichBlock>()
            XmlParts.child(el, "note-body")?.let { blocks(it, body) }
            val first = body.indexOfFirst { it is RichBlock.Paragraph }
            // The label is put on the note's first paragraph so the body reads with its mark. A
            // note without any paragraph adds its blocks unlabelled.
            if (first >= 0) body[first] = (body[first] as RichBlock.Paragraph).copy(marker = label)
            (if (isEndnote) endnotes else footnotes).addAll(body)
        }

        /** The inline level: runs, breaks, tabs, spaces, spans, and little else. */
        private inner class Inline(private val out: MutableList<RichRun>) {
            /**
             * Starting as if after a space drops leading whitespace in the paragraph.
             */
            private var afterSpace = true

            fun walk(parent: Element, marks: Marks) {
                for (child in parent.childNodes.let { list ->
                    generateSequence(list.item(0)) { it.nextSibling }
                }) {
                    when (child) {
                        is Text -> text(collapse(child.data), marks)
                        is Element -> element(child, marks)
                    }
                }
            }

            private fun element(el: Element, marks: Marks) {
                when (el.local) {
                    "line-break" -> { text("\n", marks); afterSpace = true; return }
                    "tab" -> { text("\t", marks); afterSpace = false; return }
                    // A space element stands for a given number of literal
                    // spaces, which are kept as they are.
                    "s" -> {
                        // The count is clamped to 1..1000; a missing or unreadable value means one
                        // space.
                        val count = XmlParts.attr(el, "c")?.toIntOrNull()?.coerceIn(1, 1000) ?: 1
                        // Literal spaces do not set afterSpace. A following whitespace character
                        // can still add one more space.
                        text(" ".repeat(count), marks); afterSpace = false; return
                    }
                    "span" -> {
                        walk(el, marks.with(styles.marks("text", XmlParts.attr(el, "style-name"))))
                        return
                    }
                    // Editor comments are about the text, not part of it.
                    "annotation", "annotation-end",
                    "soft-page-break",
                    // The citation and body of a note are read by the note itself.
                    "note-citation", "note-body",
                    // Ruby is subordinate text - phonetic guides spliced into
                    // the reading mid-word on top of what is already there.
                    "ruby-text",
                    // Revision history is not the document: a deleted run
                    // read here surfaces text its author had removed.
                    "tracked-changes",
                    // Hidden text is hidden because it is meant to be.
                    "hidden-text", "hidden-paragraph" -> return
                    // Notes are collected to the end; only their marker stays here.
                    "note" -> { note(el, out); afterSpace = false; return }
                    // Drawn things leave a picture mark, or the text of a frame's text box.
                    "ellipse", "circle", "regular-polygon", "polygon", "polyline", "custom-shape", "g",
                    "rect", "line", "connector", "path", "frame", "caption", "measure",
                    "control" -> { drawn(el, marks, out); afterSpace = false; return }
                }
                // Unlisted elements, for example links or bookmarks, are transparent, and their
                // children are read with the same marks.
                walk(el, marks)
            }

            /**
             * XML folds a run of spaces to one, and consecutive output must not
             * reintroduce it across element boundaries - that is what
             * [afterSpace] carries between runs.
             */
            private fun collapse(raw: String): String {
                val out = StringBuilder(raw.length)
                for (c in raw) when (c) {
                    ' ', '\t', '\n', '\r' -> if (!afterSpace) { out.append(' '); afterSpace = true }
                    else -> { out.append(c); afterSpace = false }
                }
                return out.toString()
            }

            private fun text(s: String, marks: Marks) {
                if (s.isEmpty()) return
                out.add(RichRun(s, marks.bold == true, marks.italic == true, marks.underline == true, marks.strike == true))
            }
        }
    }

    private const val MAX_HEADING = 6

    /**
     * Only these entries are taken from the archive; everything else in the ZIP is ignored.
     */
    private val parts = setOf("content.xml", "styles.xml", "META-INF/manifest.xml", "encrypted-package")
}

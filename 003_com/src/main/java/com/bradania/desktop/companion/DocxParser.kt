/*
 * Converts a .docx byte array into a RichDocument. Compound-file input is decrypted first, then
 * five XML parts are unzipped and styles and numbering are parsed into lookup objects. Reader
 * walks the body in document order to produce paragraphs and tables, and records footnote and
 * endnote references as it goes. It then appends the referenced notes after a rule. Numbering
 * keeps mutable per-list counters and Reader keeps note order lists, so one Reader and one
 * Numbering serve exactly one document, and markers depend on paragraphs being visited in order.
 */
package com.bradania.desktop.companion

import com.bradania.desktop.companion.XmlParts.local
import org.w3c.dom.Element

/**
 * Styled reading of word/document.xml: paragraph breaks, heading styles,
 * character marks, lists, tables and note references are kept.
 */
object DocxParser {

    /**
     * Cap for heading levels; every heading path clamps to 1..6, so outline level 8 becomes 9 and
     * then 6.
     */
    private const val MAX_HEADING = 6

    /**
     * Only these zip entries are extracted. document.xml is required; any other missing part
     * becomes null, giving empty styles or numbering, or notes that produce no blocks.
     */
    private val parts = setOf(
        "word/document.xml",
        "word/styles.xml",
        "word/numbering.xml",
        "word/footnotes.xml",
        "word/endnotes.xml"
    )

    /** Encrypted (compound-file) documents are decrypted with [password] first. */
    fun parse(bytes: ByteArray, password: String? = null): RichDocument {
        // Input that is not a compound file is treated as the zip itself; [password] is only used
        // on the decrypt path.
        val raw = if (OoxmlEncryption.isCompoundFile(bytes)) OoxmlEncryption.decrypt(bytes, password) else bytes
        val xml = XmlParts.unzip(raw, parts)
        val document = xml["word/document.xml"]
            ?: throw UnreadableDocumentException("no word/document.xml")
        // Everything from DOM building to reading runs inside this try, so malformed XML surfaces
        // as UnreadableDocumentException.
        return try {
            Reader(
                styles = Styles.parse(xml["word/styles.xml"]?.let(XmlParts::dom)),
                numbering = Numbering.parse(xml["word/numbering.xml"]?.let(XmlParts::dom)),
                footnotes = xml["word/footnotes.xml"]?.let(XmlParts::dom),
                endnotes = xml["word/endnotes.xml"]?.let(XmlParts::dom)
            ).read(XmlParts.dom(document))
        } catch (e: UnreadableDocumentException) {
            // Rethrown unchanged so specific messages such as "no body" are not rewrapped as a
            // generic parse failure.
            throw e
        } catch (e: Exception) {
            throw UnreadableDocumentException("document.xml does not parse", e)
        }
    }

    // ---- Word-ML property helpers ------------------------------------------

    private fun value(element: Element, name: String): String? =
        XmlParts.child(element, name)?.let { XmlParts.attr(it, "val") }

    /**
     * `<w:b/>` is a toggle: present means on, w:val="0"/"false"/"off" means
     * off. Absence means "inherit", which is why the result is nullable.
     */
    private fun toggle(el: Element, name: String): Boolean? {
        // An absent element gives null (inherit). A present element with no val, or any val other
        // than the three off spellings such as "2", gives true.
        val tag = XmlParts.child(el, name) ?: return null
        return when (XmlParts.attr(tag, "val")?.lowercase()) {
            "0", "false", "off" -> false
            else -> true
        }
    }

    /**
     * Unlike toggle, any val except "none" counts as on; a missing val or "single" gives true,
     * while "none" gives false.
     */
    private fun underline(el: Element): Boolean? {
        val tag = XmlParts.child(el, "u") ?: return null
        return XmlParts.attr(tag, "val")?.lowercase() != "none"
    }

    // ---- Styles --------------------------------------------------------------

    private data class Marks(
        val bold: Boolean? = null,
        val italic: Boolean? = null,
        val underline: Boolean? = null,
        val strike: Boolean? = null
    ) {
        /**
         * Tri-state merge: each axis is resolved independently, and an axis
         * that [over] leaves unset keeps this one's value.
         */
        fun with(over: Marks) = Marks(
            over.bold ?: bold, over.italic ?: italic,
            over.underline ?: underline, over.strike ?: strike
        )
    }

    /** Marks set directly in an rPr; no rPr means nothing is set. */
    private fun marksOf(rPr: Element?) = if (rPr == null) Marks() else Marks(
        toggle(rPr, "b"), toggle(rPr, "i"),
        underline(rPr), toggle(rPr, "strike")
    )

    /**
     * One parsed w:style. name falls back to the styleId, outline is the raw 0-based outlineLvl,
     * and numId and level come from the style's pPr/numPr.
     */
    private class Style(
        val name: String,
        val basedOn: String?,
        val outline: Int?,
        val numId: String?,
        val level: Int?,
        val marks: Marks
    )

    /**
     * Styles keyed by styleId; an unknown or null id yields an empty chain, so every lookup falls
     * back to defaults.
     */
    private class Styles(private val byId: Map<String, Style>) {

        /** The style followed by its basedOn ancestors, capped at 12 entries. */
        private fun chain(id: String?): List<Style> {
            val out = ArrayList<Style>()
            var next = id
            // The 12-entry cap also ends basedOn cycles such as A based on B based on A, which
            // would otherwise loop forever.
            while (next != null && out.size < 12) {
                // A basedOn id with no matching style ends the chain there instead of failing.
                val style = byId[next] ?: break
                out.add(style)
                next = style.basedOn
            }
            return out
        }

        // The chain is reversed so the root ancestor is applied first and the style itself last.
        // For example, a base with bold=true under a derived style with bold=false resolves to
        // false.
        fun marks(id: String?): Marks =
            chain(id).asReversed().fold(Marks()) { acc, s -> acc.with(s.marks) }

        /** 0 = body, otherwise the heading level. */
        fun heading(id: String?, direct: Int?): Int {
            // The style's name is checked nearest first, so a derived style named "heading 2"
            // beats an ancestor named "Title".
            val chain = chain(id)
            for (s in chain) {
                HEADING_NAME.matchEntire(s.name.lowercase())?.let {
                    // A name like "heading 9" matches the regex and is clamped to 6.
                    return it.groupValues[1].toInt().coerceIn(1, MAX_HEADING)
                }
                if (s.name.lowercase() == "title") return 1
                if (s.name.lowercase() == "subtitle") return 2
            }
            // With no known style, fall back to the built-in ids.
            if (chain.isEmpty() && id != null) {
                HEADING_ID.matchEntire(id)?.let {
                    return it.groupValues[1].toInt().coerceIn(1, MAX_HEADING)
                }
                if (id == "Title") return 1
            }
            // A direct outlineLvl beats any style's outline. Level 0 becomes heading 1, while
            // values outside 0..8, such as 9, give body text (0).
            val level = direct ?: chain.firstNotNullOfOrNull { it.outline } ?: return 0
            return if (level !in 0..8) 0 else (level + 1).coerceAtMost(MAX_HEADING)
        }

        // The numId comes from the nearest style defining one, and the level from the nearest
        // style defining ilvl, which may be a different style; a missing level defaults to 0.
        fun numbering(id: String?): Pair<String, Int>? {
            val chain = chain(id)
            val numId = chain.firstNotNullOfOrNull { it.numId } ?: return null
            val level = chain.firstNotNullOfOrNull { it.level } ?: 0
            return numId to level
        }

        companion object {
            private val HEADING_NAME = Regex("heading ([1-9])")
            private val HEADING_ID = Regex("Heading([1-9])")

            /**
             * Styles without a styleId are skipped; a repeated styleId keeps the last definition.
             */
            fun parse(root: Element?): Styles {
                val byId = HashMap<String, Style>()
                root?.let { r ->
                    XmlParts.children(r).filter { it.local == "style" }.forEach { el ->
                        val id = XmlParts.attr(el, "styleId") ?: return@forEach
                        val pPr = XmlParts.child(el, "pPr")
                        val numPr = pPr?.let { XmlParts.child(it, "numPr") }
                        byId[id] = Style(
                            name = value(el, "name") ?: id,
                            basedOn = value(el, "basedOn"),
                            outline = pPr?.let { value(it, "outlineLvl")?.toIntOrNull() },
                            numId = numPr?.let { value(it, "numId") },
                            level = numPr?.let { value(it, "ilvl")?.toIntOrNull() },
                            marks = marksOf(XmlParts.child(el, "rPr"))
                        )
                    }
                }
                return Styles(byId)
            }
        }
    }

    // ---- Lists ----------------------------------------------------------------

    private class Level(val format: String, val text: String?, val start: Int)

    private class Numbering(
        private val levelsByNum: Map<String, Map<Int, Level>>
    ) {
        /**
         * Nine counters per numId, created on first use and kept for the whole read, so numbering
         * continues across all paragraphs sharing a numId.
         */
        private val counters = HashMap<String, IntArray>()

        /**
         * The marker a paragraph prints. Each item bumps its own level,
         * deeper levels reset, shallower ones do not.
         */
        fun next(numId: String, level: Int): String? {
            // Returns before the counters are touched, so "0" never creates or advances state.
            if (numId == "0") return null // numId 0 means "no list"
            val levels = levelsByNum[numId]
            val at = level.coerceIn(0, 8)
            val state = counters.getOrPut(numId) {
                // Each counter starts at start-1 so the first increment lands on start; a level
                // with start 5 holds 4 and prints 5 first.
                IntArray(9) { lvl -> (levels?.get(lvl)?.start ?: 1) - 1 }
            }
            // The item's own level advances; anything deeper starts its run
            // over, and shallower levels keep their place.
            state[at]++
            for (lvl in at + 1..8) state[lvl] = (levels?.get(lvl)?.start ?: 1) - 1
            // A level missing from the definition, or a numId absent from numbering.xml, prints a
            // plain bullet; its counter has still advanced.
            val def = levels?.get(at) ?: return "\u2022"
            return when (def.format) {
                "none" -> null
                "bullet" -> ListNumbers.BULLETS[at % ListNumbers.BULLETS.size]
                else -> {
                    // A missing lvlText, or one without placeholders, falls back to the item's own
                    // number; level 1 gets "%2.".
                    val pattern = def.text?.takeIf { it.contains('%') } ?: "%${at + 1}."
                    PLACEHOLDER.replace(pattern) { m ->
                        val lvl = m.groupValues[1].toInt() - 1
                        // A placeholder for a level not yet used still holds start-1, so it is
                        // raised to start. With "%1.%2." as the first item at level 1 and both
                        // starts at 1, the level-0 counter is 0, so the result is "1.1.".
                        val n = state[lvl].coerceAtLeast(levels[lvl]?.start ?: 1)
                        format(n, levels[lvl]?.format ?: "decimal")
                    }
                }
            }
        }

        companion object {
            // lvlText placeholders are 1-based.
            private val PLACEHOLDER = Regex("%([1-9])")

            /**
             * Unrecognized formats print decimal. decimalZero pads to two digits only, so 7 gives
             * "07" and 123 stays "123".
             */
            fun format(n: Int, format: String): String = when (format) {
                "upperRoman" -> ListNumbers.roman(n).uppercase()
                "decimalZero" -> n.toString().padStart(2, '0')
                "lowerLetter" -> ListNumbers.letters(n)
                "upperLetter" -> ListNumbers.letters(n).uppercase()
                "lowerRoman" -> ListNumbers.roman(n)
                else -> n.toString()
            }

            /**
             * Each w:num takes its levels from the abstractNum it names, and lvlOverride entries
             * then replace individual levels.
             */
            fun parse(root: Element?): Numbering {
                if (root == null) return Numbering(emptyMap())
                val abstracts = XmlParts.children(root).filter { it.local == "abstractNum" }
                    .mapNotNull { a ->
                        val id = XmlParts.attr(a, "abstractNumId") ?: return@mapNotNull null
                        id to parseLevels(a)
                    }.toMap()
                val nums = HashMap<String, Map<Int, Level>>()
                XmlParts.children(root).filter { it.local == "num" }.forEach { num ->
                    val id = XmlParts.attr(num, "numId") ?: return@forEach
                    val abstractId = value(num, "abstractNumId")
                    val base = abstractId?.let { abstracts[it] } ?: emptyMap()
                    val overrides = XmlParts.children(num).filter { it.local == "lvlOverride" }
                        .mapNotNull { o ->
                            val lvl = XmlParts.attr(o, "ilvl")?.toIntOrNull() ?: return@mapNotNull null
                            // An override's own lvl definition, looked up at the override's ilvl,
                            // is preferred to the abstract one.
                            val def = parseLevels(o)[lvl]
                            val start = value(o, "startOverride")?.toIntOrNull()
                            // When neither the override nor the abstract defines the level, a
                            // startOverride alone creates a decimal level with that start. Without
                            // a startOverride the override is dropped.
                            val merged = (def ?: base[lvl])
                                ?: return@mapNotNull if (start == null) null else lvl to
                                    Level("decimal", null, start)
                            lvl to Level(merged.format, merged.text, start ?: merged.start)
                        }.toMap()
                    // Map addition lets each override replace the abstract level with the same
                    // key, while untouched levels are kept.
                    nums[id] = base + overrides
                }
                return Numbering(nums)
            }

            /**
             * A lvl without a numeric ilvl is skipped; numFmt defaults to decimal and start to 1,
             * while lvlText stays null when absent.
             */
            private fun parseLevels(parent: Element): Map<Int, Level> =
                XmlParts.children(parent).filter { it.local == "lvl" }.mapNotNull { lvl ->
                    val at = XmlParts.attr(lvl, "ilvl")?.toIntOrNull() ?: return@mapNotNull null
                    at to Level(
                        format = value(lvl, "numFmt") ?: "decimal",
                        text = value(lvl, "lvlText"),
                        start = value(lvl, "start")?.toIntOrNull() ?: 1
                    )
                }.toMap()
        }
    }

    // ---- The reader ------------------------------------------------------------

    private class Reader(
        private val styles: Styles,
        private val numbering: Numbering,
        private val footnotes: Element?,
        private val endnotes: Element?
    ) {
        // Note ids in the order their references appear in the body; notes
        // are numbered by that order, not by their ids.
        private val footnoteOrder = ArrayList<String>()
        private val endnoteOrder = ArrayList<String>()

        /**
         * Notes are read after the body because the order lists are only filled while the body's
         * runs are walked.
         */
        fun read(document: Element): RichDocument {
            val body = XmlParts.child(document, "body")
                ?: throw UnreadableDocumentException("no body")
            val out = ArrayList<RichBlock>()
            blocks(body, out)
            val notes = ArrayList<RichBlock>()
            // Footnotes are numbered 1, 2, 3 and endnotes in lowercase roman, matching the marks
            // emitted for their references.
            footnoteOrder.forEachIndexed { at, id ->
                notes += note(footnotes, "footnote", id, "${at + 1}")
            }
            endnoteOrder.forEachIndexed { at, id ->
                notes += note(endnotes, "endnote", id, ListNumbers.roman(at + 1))
            }
            // The rule is added only when at least one note produced blocks.
            if (notes.isNotEmpty()) {
                out += RichBlock.Rule
                out += notes
            }
            return RichDocument(out)
        }

        /** The note's mark goes on its first paragraph only. */
        private fun note(
            root: Element?, tag: String, id: String, mark: String
        ): List<RichBlock> {
            // A missing notes part or id yields nothing, but its number was already taken, so the
            // following notes keep their numbers.
            if (root == null) return emptyList()
            val el = XmlParts.children(root).firstOrNull {
                it.local == tag && XmlParts.attr(it, "id") == id
            } ?: return emptyList()
            val out = ArrayList<RichBlock>()
            blocks(el, out)
            // A note containing only tables gets no mark.
            val at = out.indexOfFirst { it is RichBlock.Paragraph }
            if (at >= 0) {
                val first = out[at] as RichBlock.Paragraph
                out[at] = first.copy(marker = mark)
            }
            return out
        }

        /**
         * Only p and tbl produce blocks; deleted or moved-from block content and any unlisted
         * element are dropped.
         */
        private fun blocks(parent: Element, out: MutableList<RichBlock>) {
            XmlParts.children(parent).forEach { el ->
                when (el.local) {
                    "p" -> out += paragraph(el)
                    "tbl" -> out += table(el)
                    // Content controls wrap real paragraphs.
                    "sdt" -> XmlParts.child(el, "sdtContent")?.let { blocks(it, out) }
                    // Insertions and wrapper elements keep their content.
                    "ins", "moveTo", "customXml", "smartTag" -> blocks(el, out)
                    // Markup-compatibility blocks: only one alternative is read.
                    "AlternateContent" -> alternate(el)?.let { blocks(it, out) }
                    // Anything else carries no block content here.
                }
            }
        }

        /** Prefer the Fallback, else the Choice. */
        private fun alternate(el: Element): Element? =
            XmlParts.child(el, "Fallback") ?: XmlParts.child(el, "Choice")

        /** Rows of cells; rows without cells are dropped. */
        private fun table(tbl: Element): RichBlock.Table {
            val rows = ArrayList<List<RichBlock.Cell>>()
            rowsOf(rows, tbl)
            // Rows whose cells were all hidden or absent would be empty lists and are filtered out
            // here.
            return RichBlock.Table(rows.filter { it.isNotEmpty() })
        }

        /**
         * Mirrors blocks() at row level, so rows wrapped in content controls or insertions are
         * still found.
         */
        private fun rowsOf(rows: MutableList<List<RichBlock.Cell>>, parent: Element) {
            XmlParts.children(parent).forEach { el ->
                when (el.local) {
                    "tr" -> rows += cellsOf(el)
                    "sdt" -> XmlParts.child(el, "sdtContent")?.let { rowsOf(rows, it) }
                    "ins", "moveTo", "customXml" -> rowsOf(rows, el)
                }
            }
        }

        private fun cellsOf(tr: Element): List<RichBlock.Cell> {
            val cells = ArrayList<RichBlock.Cell>()
            cellsWalk(cells, tr)
            return cells
        }

        /**
         * A `<w:tr>` may hide its cells behind a content control.
         *
         * A cell is a list of paragraphs, not one: every `<w:p>` of the cell
         * stays its own paragraph.
         */
        private fun cellsWalk(cells: MutableList<RichBlock.Cell>, parent: Element) {
            // Only tc produces a cell; other row children, such as row properties, add nothing.
            XmlParts.children(parent).forEach { el ->
                when (el.local) {
                    "tc" -> {
                        val inner = ArrayList<RichBlock>()
                        blocks(el, inner)
                        // Nested tables are flattened to their paragraphs.
                        val paragraphs = flatten(inner)
                        // gridSpan is clamped to 1..63; missing or non-numeric values give 1, 0
                        // becomes 1 and 100 becomes 63.
                        val span = XmlParts.child(el, "tcPr")
                            ?.let { value(it, "gridSpan")?.toIntOrNull() }
                            ?.coerceIn(1, 63) ?: 1
                        cells += RichBlock.Cell(paragraphs, span)
                    }
                    "sdt" -> XmlParts.child(el, "sdtContent")?.let { cellsWalk(cells, it) }
                    "ins", "moveTo", "customXml" -> cellsWalk(cells, el)
                }
            }
        }

        /** Nested containers contribute their paragraphs in document order. */
        private fun flatten(blocks: List<RichBlock>): List<RichBlock.Paragraph> {
            val out = ArrayList<RichBlock.Paragraph>()
            // Recursion descends through any depth of nested tables, keeping row and cell order.
            fun walk(block: RichBlock) {
                when (block) {
                    is RichBlock.Paragraph -> out += block
                    is RichBlock.Table -> block.rows.forEach { r -> r.forEach { c -> c.paragraphs.forEach(::walk) } }
                    RichBlock.Rule -> {}
                }
            }
            blocks.forEach(::walk)
            // Paragraphs without runs are dropped.
            out.removeAll { it.runs.isEmpty() }
            return out
        }

        private fun paragraph(p: Element): RichBlock.Paragraph {
            val pPr = XmlParts.child(p, "pPr")
            val styleId = pPr?.let { value(it, "pStyle") }
            // The paragraph's own outlineLvl is passed as the direct override to the style-based
            // heading lookup.
            val heading = styles.heading(styleId, pPr?.let { value(it, "outlineLvl")?.toIntOrNull() })

            val runs = ArrayList<RichRun>()
            // The paragraph style's resolved marks are the base every run starts from.
            inline(p, styles.marks(styleId), runs)
            val merged = XmlParts.mergeRuns(runs)

            // Direct numbering wins; without a direct numId the style's applies.
            val direct = pPr?.let { XmlParts.child(it, "numPr") }
            // A direct numPr without a numId falls through to the style's list. In that case the
            // style's level is used, not the direct ilvl.
            val ref = direct?.let { d ->
                value(d, "numId")?.let { it to (value(d, "ilvl")?.toIntOrNull() ?: 0) }
            } ?: styles.numbering(styleId)

            val marker = when {
                // Paragraphs with no runs after merging never call next(), so blank lines inside a
                // list do not consume a number.
                merged.isEmpty() -> null
                ref != null -> numbering.next(ref.first, ref.second)
                else -> null
            }
            // Level stays 0 whenever no marker is printed, including numId "0" and the "none"
            // format.
            val level = if (marker != null && ref != null) ref.second.coerceIn(0, 8) else 0

            // Only center, right and end are recognized; justified, left, start or a missing jc
            // give START.
            val align = when (pPr?.let { value(it, "jc") }?.lowercase()) {
                "center" -> RichBlock.Align.CENTER
                "right", "end" -> RichBlock.Align.END
                else -> RichBlock.Align.START
            }
            // rtl is true only when bidi is present and not switched off; an absent bidi counts as
            // false.
            return RichBlock.Paragraph(
                runs = merged, heading = heading, marker = marker, level = level,
                align = align, rtl = pPr?.let { toggle(it, "bidi") } == true
            )
        }

        /** Walks runs in document order: hyperlinks, fields, smart tags and
         *  insertions all keep their text. */
        private fun inline(parent: Element, base: Marks, out: MutableList<RichRun>) {
            // Unlisted elements such as hyperlinks or simple fields are treated as containers and
            // walked for runs. Deleted text, moved-from text and ruby annotation text are skipped.
            XmlParts.children(parent).forEach { el ->
                when (el.local) {
                    "r" -> run(el, base, out)
                    "moveFrom", "del", "rubyPr", "rt",
                    "pPr", "rPr", "sdtPr", "sdtEndPr" -> {}
                    "AlternateContent" -> alternate(el)?.let { inline(it, base, out) }
                    // Containers.
                    else -> inline(el, base, out)
                }
            }
        }

        /**
         * The later with() wins per mark. A paragraph style with bold and a run rPr with w:b
         * val="0" gives a run that is not bold.
         */
        private fun run(r: Element, base: Marks, out: MutableList<RichRun>) {
            val rPr = XmlParts.child(r, "rPr")
            // Paragraph style, then character style, then direct formatting.
            val marks = base
                .with(styles.marks(rPr?.let { value(it, "rStyle") }))
                .with(marksOf(rPr))
            runWalk(out, marks, r)
        }

        /**
         * A reference contributes its note's number in order of first
         * appearance, not its internal id. With a custom mark following, the
         * note is still counted but no number is emitted.
         */
        private fun reference(
            el: Element, order: MutableList<String>,
            out: MutableList<RichRun>, mark: (Int) -> String
        ) {
            val id = XmlParts.attr(el, "id") ?: return
            // With a custom mark the note is still registered, so its number is reserved, but the
            // literal mark text comes from the following runs.
            val custom = XmlParts.attr(el, "customMarkFollows")?.lowercase() in setOf("1", "true", "on")
            // Repeated references reuse the first number; references to ids 5, 2, 5 give marks 1,
            // 2, 1.
            val numbered = order.indexOf(id).let { found ->
                if (found >= 0) found else {
                    order += id
                    order.lastIndex
                }
            }
            if (!custom) out += RichRun(mark(numbered), kind = RichRun.Kind.NOTE_REFERENCE)
        }

        private fun runText(out: MutableList<RichRun>, marks: Marks, s: String) {
            // Empty text adds no run; inherited null marks are treated as off.
            if (s.isEmpty()) return
            out += RichRun(s, marks.bold == true, marks.italic == true, marks.underline == true, marks.strike == true)
        }

        private fun runWalk(out: MutableList<RichRun>, marks: Marks, parent: Element) {
            // Field instructions, field characters and other unlisted run content add nothing.
            // Each drawing, pict or object adds one empty-text IMAGE run.
            XmlParts.children(parent).forEach { el ->
                when (el.local) {
                    "t" -> runText(out, marks, el.textContent ?: "")
                    "noBreakHyphen" -> runText(out, marks, "\u2011")
                    "br", "cr" -> runText(out, marks, "\n")
                    "tab", "ptab" -> runText(out, marks, "\t")
                    "footnoteReference" -> reference(el, footnoteOrder, out) { "${it + 1}" }
                    "endnoteReference" -> reference(el, endnoteOrder, out) { ListNumbers.roman(it + 1) }
                    // Only one alternative is read, so text is not doubled.
                    "AlternateContent" -> alternate(el)?.let { runWalk(out, marks, it) }
                    "drawing", "pict", "object" ->
                        out += RichRun("", kind = RichRun.Kind.IMAGE)
                }
            }
        }
    }
}

package com.bradania.zotero.zotero

import java.security.MessageDigest

/**
 * Pure sync logic for the theme notebook's Zotero integration.
 *
 * No network, no storage, no clock, no database.
 *
 * The notebook is markdown and its Zotero image is HTML. [decide] tells which side changed since the
 * note was last written, [onOpen] and [onSend] say what to do about it, and [merge] folds a note edited
 * in Zotero back into the markdown.
 */
object ThemeZoteroSync {

    enum class Decision(val wire: String) {
        /** No note has been recorded. */
        NO_NOTE("noNote"),

        /** We recorded a note, and it is gone. */
        NOTE_GONE("noteGone"),

        IN_SYNC("inSync"),

        /** Only the notebook changed. */
        THEME_CHANGED("themeChanged"),

        /** Only Zotero changed. */
        ZOTERO_CHANGED("zoteroChanged"),

        /** *Both* changed. */
        BOTH_CHANGED("bothChanged")
    }

    /** What to offer when a notebook is opened. */
    enum class OnOpen(val wire: String) {
        /** Nothing to offer. */
        NOTHING("nothing"),

        /** Offer to forget the record. */
        FORGET("forget"),

        /** Offer to bring Zotero's note in. */
        BRING_IN("bringIn"),

        /** Say both were edited. */
        SAY_BOTH_EDITED("sayBothEdited")
    }

    /** What to do when the notebook is sent. */
    enum class OnSend(val wire: String) {
        /** Rewrite only if the note changed. */
        REWRITE_IF_CHANGED("rewriteIfChanged"),

        /** Bring Zotero's note in first. */
        BRING_IN("bringIn"),

        /** Write unconditionally; nothing to bring in. */
        WRITE("write")
    }

    /** Which side changed since the note was last written. */
    fun decide(
        record: ThemeZoteroNoteRecord?,
        contentHash: String,
        noteVersion: Int?
    ): Decision = when {
        record == null -> Decision.NO_NOTE
        // A record exists but the note could not be read, so it is taken as deleted.
        noteVersion == null -> Decision.NOTE_GONE
        else -> {
            val theme = record.contentHash == contentHash
            // A record without a version counts as matching any note version, so only the notebook
            // hash can report a change.
            val note = record.version == null || record.version == noteVersion
            when {
                note && theme -> Decision.IN_SYNC
                note -> Decision.THEME_CHANGED
                theme -> Decision.ZOTERO_CHANGED
                else -> Decision.BOTH_CHANGED
            }
        }
    }

    /** What opening a notebook offers for a [decision]; opening itself changes nothing. */
    fun onOpen(decision: Decision): OnOpen = when (decision) {
        // THEME_CHANGED offers nothing on open, since only sending acts on a notebook change.
        Decision.NO_NOTE, Decision.IN_SYNC, Decision.THEME_CHANGED -> OnOpen.NOTHING
        Decision.NOTE_GONE -> OnOpen.FORGET
        Decision.ZOTERO_CHANGED -> OnOpen.BRING_IN
        Decision.BOTH_CHANGED -> OnOpen.SAY_BOTH_EDITED
    }

    /** What sending the notebook does for a [decision]. */
    fun onSend(decision: Decision): OnSend = when (decision) {
        // With both sides edited, sending writes over the note without bringing Zotero's version
        // in first.
        Decision.NO_NOTE, Decision.NOTE_GONE, Decision.BOTH_CHANGED -> OnSend.WRITE
        Decision.IN_SYNC, Decision.THEME_CHANGED -> OnSend.REWRITE_IF_CHANGED
        Decision.ZOTERO_CHANGED -> OnSend.BRING_IN
    }

    /** Whether the note still holds what was last sent. This reads `sentHtmlHash`, not `contentHash`. */
    fun isUpToDate(record: ThemeZoteroNoteRecord, htmlHash: String): Boolean =
        record.sentHtmlHash == htmlHash

    /**
     * The hash of the notebook side: the heading lines and the markdown of the parts we send, plus the
     * citation style, so switching the style counts as a change.
     */
    fun contentHash(
        text: String,
        parts: List<ThemeZoteroNote.Part>,
        citationStyleId: String? = null
    ): String {
        // Part line indices refer to this '\n' split, so the text must be split the same way as in
        // merged.
        val lines = text.split('\n')
        val buffer = mutableListOf<String>()
        parts.forEach { part ->
            when (part) {
                is ThemeZoteroNote.Part.Heading -> part.line?.let { if (it in lines.indices) buffer.add(lines[it]) }
                else -> part.lines()?.let { if (it.last < lines.size) buffer.add(lines.subList(it.first, it.last + 1).joinToString("\n")) }
            }
        }
        // The style goes in as its own entry, so a missing style and any given style always hash
        // differently.
        citationStyleId?.let { buffer.add("citation-style: $it") }
        return sha256(buffer.joinToString("\n\n"))
    }

    /** A citekey in a passage citation, such as `@key`. */
    private val keyForm = Regex("""@([A-Za-z0-9_:.\-]+)""")

    /** The hash of a note's HTML. Distinct from [contentHash], which describes the notebook. */
    fun htmlHash(html: String): String = sha256(html)

    /**
     * Lowercase hex of the UTF-8 bytes; each byte is masked to 0..255 so negative bytes format as
     * two digits.
     */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    private fun ThemeZoteroNote.Part.lines(): IntRange? = when (this) {
        is ThemeZoteroNote.Part.Heading -> null
        is ThemeZoteroNote.Part.Fence -> lines
        is ThemeZoteroNote.Part.Own -> lines
        is ThemeZoteroNote.Part.Passage -> lines
    }

    /**
     * The citekey of each cited paper, by document id: taken from a passage's citation where it has
     * one, otherwise from the [catalog].
     */
    fun keys(
        parts: List<ThemeZoteroNote.Part>,
        items: Set<String>,
        catalog: Catalog,
    ): Map<String, String> {
        // Insertion order is kept: passage keys come first in part order, then catalog keys in
        // sorted item order.
        val keys = LinkedHashMap<String, String>()
        parts.forEach { part ->
            if (part !is ThemeZoteroNote.Part.Passage) return@forEach
            val document = part.source.documentId
            // The first passage with a citation wins for a document; later citations for it are
            // ignored.
            if (document in keys) return@forEach
            val key = keyForm.find(part.citation ?: return@forEach)?.groupValues?.get(1)
            // Trailing '.' and ',' are trimmed because the key pattern also matches them, so
            // "@smith2020." yields "smith2020".
            if (key != null) keys[document] = key.trimEnd('.', ',')
        }
        // Items are sorted so that catalog lookups, and the map order, do not depend on set
        // iteration order.
        items.sorted().forEach { item ->
            if (item !in keys) catalog.key(item)?.let { keys[item] = it }
        }
        return keys
    }

    /** Where a paper's key and metadata are read from, when the parts do not name it. */
    interface Catalog {
        fun paper(documentId: String): ZoteroClient.RemoteDocument?
        fun key(documentId: String): String?

        companion object {
            // A catalog that knows no paper and no key, leaving only the citekeys named in the
            // parts.
            val EMPTY = object : Catalog {
                override fun paper(documentId: String): ZoteroClient.RemoteDocument? = null
                override fun key(documentId: String): String? = null
            }
        }
    }

    /** The papers an HTML note already cites (the items its `data-citation` names). */
    fun citedItems(html: String): Set<String> =
        ThemeNoteHtmlTree.tokenize(html)
            .mapNotNull { (it as? ThemeNoteHtmlTree.Token.Start)?.attributes?.get("data-citation") }
            .mapNotNull(ThemeNoteHtmlZotero::citation)
            .flatMapTo(HashSet()) { ent -> ent.map { it.itemKey } }

    /**
     * What a merge did.
     *
     * [removed] counts the blocks emptied by the merge, out of [blocks], the units that carry a part
     * and render to at least one element.
     */
    data class Merged(val text: String, val removed: Int, val blocks: Int) {
        /** Whether the merge emptied at least three blocks and more than half of them. */
        val removesMost: Boolean get() = removed >= 3 && removed * 2 > blocks
    }

    /** One rendered piece of our note: the markdown lines it came from, its part and its elements. */
    private class ThemeUnit(val lines: IntRange?, val block: ThemeZoteroNote.Part?, val elements: List<ThemeNoteHtml.Element>) {
        val markerLine get() = (block as? ThemeZoteroNote.Part.Passage)?.markerLine
            ?: (block as? ThemeZoteroNote.Part.Own)?.markerLine
        val source get() = (block as? ThemeZoteroNote.Part.Passage)?.source
    }

    /** Merges our parts into a note edited in Zotero and fetched back; returns the merged markdown. */
    fun merge(
        text: String,
        parts: List<ThemeZoteroNote.Part>,
        noteHtml: String,
        title: String,
        userId: String?,
        catalog: Catalog = Catalog.EMPTY,
        referencesHeading: String? = null,
    ): String = merged(text, parts, noteHtml, title, userId, catalog, referencesHeading).text

    /**
     * Merges our parts into a note edited in Zotero and fetched back.
     *
     * The note's elements are aligned against the elements our parts render to. Units whose elements
     * all came back unchanged keep their markdown lines; units that lost or gained elements are
     * rewritten from what the note holds, and new elements are placed after the unit they follow or,
     * with no unit before them, above the first one.
     */
    fun merged(
        text: String,
        parts: List<ThemeZoteroNote.Part>,
        noteHtml: String,
        title: String,
        userId: String?,
        catalog: Catalog = Catalog.EMPTY,
        referencesHeading: String? = null,
    ): Merged {
        val lines = text.split('\n')

        // The items cited in the note plus every passage source, so that keys and papers are
        // looked up for both sides before rendering.
        val cited = HashSet(citedItems(noteHtml))
        parts.forEach { if (it is ThemeZoteroNote.Part.Passage) cited.add(it.source.documentId) }
        val keys = keys(parts, cited, catalog)
        val papers = HashMap<String, ZoteroClient.RemoteDocument>()
        for (id in cited) catalog.paper(id)?.let { papers[id] = it }

        // Rendering our parts with the same keys and papers as the note lets unchanged elements
        // compare equal in the alignment.
        val units = ThemeZoteroNote.pieces(parts, title, papers, userId).map { piece ->
            val elements = ThemeNoteHtml.elements(piece.html, keys)
            when (val part = piece.part) {
                null -> ThemeUnit(null, null, elements)
                is ThemeZoteroNote.Part.Heading -> {
                    // A heading covers its own line and carries no block.
                    val at = part.line ?: 0
                    ThemeUnit(at..at, null, elements)
                }
                else -> ThemeUnit(part.lines(), part, elements)
            }
        }

        // Every element we render, with the index of its unit.
        val old = ArrayList<Pair<Int, ThemeNoteHtml.Element>>()
        units.forEachIndexed { unitIndex, unit -> unit.elements.forEach { old.add(unitIndex to it) } }

        // As many references sections as our own output has are kept; further ones in the note go.
        val titles = HashSet(referencesTitles)
        referencesHeading?.let { titles.add(it.trim()) }
        // Our own references headings are counted so that only sections beyond that number are
        // dropped from the note before aligning.
        val ownReferences = old.count { isReferencesHeading(it.second, titles) }
        val theirs = dropReferences(ThemeNoteHtml.elements(noteHtml, keys), ownReferences, titles)

        val touched = HashSet<Int>()                       // units that lost or gained elements
        val rebuilt = HashMap<Int, MutableList<ThemeNoteHtml.Element>>()
        val after = HashMap<Int, MutableList<ThemeNoteHtml.Element>>()  // Zotero's new, after a unit
        val start = ArrayList<ThemeNoteHtml.Element>()

        // The last of our elements seen in the alignment and whether it was removed; null until
        // the first Same or Removed, so runs added before it go to the top.
        var last: Pair<Int, Boolean>? = null               // (our element, removed?)
        val ops = align(old.map { it.second }, theirs)
        var index = 0
        while (index < ops.size) {
            when (val op = ops[index]) {
                is Op.Same -> {
                    // Matched elements are taken from the note rather than from our rendering, so
                    // a touched unit is rebuilt from what Zotero holds.
                    rebuilt.getOrPut(old[op.old].first) { mutableListOf() }.add(theirs[op.new])
                    last = op.old to false
                    index++
                }
                is Op.Removed -> {
                    touched.add(old[op.old].first)
                    last = op.old to true
                    index++
                }
                is Op.Added -> {
                    val run = mutableListOf<ThemeNoteHtml.Element>()
                    while (index < ops.size) {
                        val added = ops[index] as? Op.Added ?: break
                        run.add(theirs[added.new])
                        index++
                    }
                    // The next op that names one of our elements, used to tell whether the run
                    // falls inside the unit that came before it.
                    val next = (index until ops.size).firstNotNullOfOrNull { ops[it].oldIndex }
                    val previous = last
                    if (previous == null) {
                        start.addAll(run)
                    } else {
                        val unit = old[previous.first].first
                        // A run hangs after a unit only when our last element before it survived
                        // and the next old element belongs to a different unit or there is none; a
                        // run inside a unit, or after a removed element, rewrites that unit
                        // instead.
                        if (!previous.second && (next == null || old[next].first != unit)) {
                            // Added right after an intact unit that ends here: it follows that unit.
                            after.getOrPut(unit) { mutableListOf() }.addAll(run)
                        } else {
                            touched.add(unit)
                            rebuilt.getOrPut(unit) { mutableListOf() }.addAll(run)
                        }
                    }
                }
            }
        }

        // Units without lines of their own have nowhere to go but the top.
        units.forEachIndexed { unitIndex, unit ->
            if (unit.lines == null) {
                // A unit with no lines of its own that was touched has its rebuilt elements moved
                // to the top, without a leading heading, and its text is not rewritten in place.
                if (unitIndex in touched) {
                    val kept = ArrayList(rebuilt[unitIndex] ?: emptyList())
                    if (kept.firstOrNull()?.isHeading == true) kept.removeAt(0)
                    start.addAll(kept)
                }
                start.addAll(after[unitIndex] ?: emptyList())
            }
        }

        // Passages that carry both a quote and a comment, by identity.
        val commented = parts.mapNotNullTo(HashSet()) {
            val p = it as? ThemeZoteroNote.Part.Passage ?: return@mapNotNullTo null
            if (p.quote == null || p.comment == null) null else ThemeNoteHtml.identity(p.source)
        }

        // The marker line for an element: the unit's own when it names the same source, else the
        // marker of a unit with that source (preferring one holding the same markdown), else a new one.
        fun marked(element: ThemeNoteHtml.Element, unit: ThemeUnit?): String {
            // Elements without a source or without an identity get no marker.
            val source = element.source ?: return ""
            val document = element.identity ?: return ""
            unit?.markerLine?.let { line ->
                val owns = unit.source?.let(ThemeNoteHtml::identity) == document
                if (owns) return lines[line]
            }
            val candidates = units.filter { it.source?.let(ThemeNoteHtml::identity) == document }
                .filter { it.markerLine != null }
            // Among units for the same source, one that already renders identical markdown is
            // preferred, so a moved quote keeps its own marker line.
            val line = candidates.firstOrNull { candidate -> candidate.elements.any { it.markdown == element.markdown } }
                ?.markerLine
                ?: candidates.firstOrNull()?.markerLine
            return line?.let { lines[it] } ?: source.marker()
        }

        fun rendered(elements: List<ThemeNoteHtml.Element>, unit: ThemeUnit?): String =
            ThemeNoteHtml.groups(elements, { marked(it, unit) }, { e -> e.identity?.let(commented::contains) == true })
                .joinToString("\n\n")

        // Work from the bottom, so that positions above do not move.
        val edited = ArrayList(lines)
        // Units are edited from the last to the first, so the line ranges of the units above stay
        // valid while lines are inserted and removed below them.
        for (position in units.indices.reversed()) {
            val unit = units[position]
            val range = unit.lines ?: continue
            val added = after[position]
            // Elements added after a unit go in before the unit itself is rewritten, at the line
            // just past its range, so the range used below is still the original one.
            if (!added.isNullOrEmpty()) insert(rendered(added, null), edited, range.last + 1)
            if (position !in touched) continue
            val elements = rebuilt[position] ?: emptyList()
            if (elements.isEmpty()) {
                // A touched unit left with no elements is removed together with its blank spacing,
                // keeping the final empty line when the text ends with a newline.
                remove(range, edited, text.endsWith("\n"))
            } else {
                var replacement = rendered(elements, unit)
                val markerLine = unit.markerLine
                // No element rendered a marker, so the unit's own marker line is kept below its text.
                if (markerLine != null &&
                    unit.elements.none { it.source != null } &&
                    elements.none { it.source != null } &&
                    elements.any {
                        it.kind == ThemeNoteHtml.Element.Kind.QUOTE || it.kind == ThemeNoteHtml.Element.Kind.PARAGRAPH
                    }
                ) {
                    replacement = replacement + "\n" + lines[markerLine]
                }
                val replaced = edited.subList(range.first, range.last + 1)
                replaced.clear()
                edited.addAll(range.first, replacement.split('\n'))
            }
        }

        // What could not be placed after a unit goes above the first unit, or at the end of the text.
        if (start.isNotEmpty()) {
            // Elements with no unit before them go above the first unit that has lines; with no
            // such unit they go after the last non-blank line.
            insert(rendered(start, null), edited, units.firstNotNullOfOrNull { it.lines }?.first ?: contentEnd(edited))
        }

        // Only units that carry a part and render to at least one element count as blocks, so
        // removesMost ignores the title and empty pieces.
        val blocks = units.indices.filter { units[it].block != null && units[it].elements.isNotEmpty() }
        val removed = blocks.count { it in touched && rebuilt[it].isNullOrEmpty() }
        return Merged(edited.joinToString("\n"), removed, blocks.size)
    }

    /** Headings recognised as a references section. */
    val referencesTitles: Set<String> = setOf(
        "\u0627\u0644\u0645\u0631\u0627\u062c\u0639",
        "Referencer",
        "Literatur",
        "References",
        "Referencias",
        "R\u00e9f\u00e9rences",
        "\u0938\u0902\u0926\u0930\u094d\u092d",
        "Referensi",
        "Riferimenti",
        "\u53c2\u8003\u6587\u732e",
        "\ucc38\uace0 \ubb38\ud5cc",
        "Referanser",
        "Literatuur",
        "Bibliografia",
        "Refer\u00eancias",
        "\u0421\u043f\u0438\u0441\u043e\u043a \u043b\u0438\u0442\u0435\u0440\u0430\u0442\u0443\u0440\u044b",
        "Referenser",
        "Kaynaklar",
        "\u53c3\u8003\u6587\u737b",
    )

    private fun isReferencesHeading(element: ThemeNoteHtml.Element, titles: Set<String>): Boolean {
        if (element.kind != ThemeNoteHtml.Element.Kind.HEADING) return false
        // Leading whitespace and '#' marks are stripped, so "## References" matches the title
        // "References".
        val title = element.markdown.trimStart().trim('#').trim()
        return title in titles
    }

    /** The elements [dropReferences] would take off the end of a note. */
    private fun referencesTail(html: String, titles: Set<String>): List<ThemeNoteHtml.Element> {
        val elements = ThemeNoteHtml.elements(html, emptyMap())
        // With keeping 0, a single trailing references section is enough to be dropped, so the
        // tail is whatever dropReferences removes.
        val kept = dropReferences(elements, 0, titles)
        return elements.subList(kept.size, elements.size)
    }

    /** Whether the references section of [fetched] differs from that of [made]. */
    fun referencesEdited(fetched: String, made: String, referencesHeading: String?): Boolean {
        val titles = HashSet(referencesTitles)
        referencesHeading?.let { titles.add(it.trim()) }
        return referencesTail(fetched, titles) != referencesTail(made, titles)
    }

    /**
     * Takes a trailing references section off [elements].
     *
     * Nothing is dropped when there are no more than [keeping] references headings, or when another
     * heading follows the last one. Otherwise everything from the last references heading on goes.
     */
    fun dropReferences(
        elements: List<ThemeNoteHtml.Element>,
        keeping: Int = 0,
        titles: Set<String> = referencesTitles,
    ): List<ThemeNoteHtml.Element> {
        val headings = elements.indices.filter { isReferencesHeading(elements[it], titles) }
        // When the note has no more references headings than we produce ourselves, its references
        // are kept.
        if (headings.size <= keeping) return elements
        val start = headings.last()

        // A heading after the last references heading means the section is not trailing, and
        // nothing is dropped.
        if ((start + 1 until elements.size).any { elements[it].isHeading }) return elements

        return elements.subList(0, start)
    }

    sealed interface Op {
        val oldIndex: Int? get() = null
        data class Same(val old: Int, val new: Int) : Op { override val oldIndex: Int get() = old }
        data class Removed(val old: Int) : Op { override val oldIndex: Int get() = old }
        data class Added(val new: Int) : Op
    }

    /**
     * Line up two element lists by equality.
     *
     * The common head and tail match directly; the rest is aligned by a longest common subsequence.
     */
    fun align(a: List<ThemeNoteHtml.Element>, b: List<ThemeNoteHtml.Element>): List<Op> {
        var front = 0
        while (front < a.size && front < b.size && a[front] == b[front]) front++
        var back = 0
        // The tail is bounded by what the head left, so head and tail never claim the same
        // element; for a = [x, y] and b = [x, y, y], front is 2 and back stays 0.
        while (back < a.size - front && back < b.size - front && a[a.size - 1 - back] == b[b.size - 1 - back]) back++

        val a2 = a.subList(front, a.size - back)
        val b2 = b.subList(front, b.size - back)
        val ops = mutableListOf<Op>()
        for (i in 0 until front) ops.add(Op.Same(i, i))

        // table holds the LCS length of the suffixes a2[i..] and b2[j..]; the extra row and column
        // stay zero as the empty-suffix base case.
        val width = b2.size + 1
        val table = IntArray((a2.size + 1) * width)
        fun at(i: Int, j: Int) = table[i * width + j]
        // With either middle empty the table stays all zero and the walk below only emits Added or
        // Removed, so the nested loops are skipped.
        if (a2.isNotEmpty() && b2.isNotEmpty()) {
            for (i in a2.size - 1 downTo 0) {
                for (j in b2.size - 1 downTo 0) {
                    table[i * width + j] =
                        if (a2[i] == b2[j]) at(i + 1, j + 1) + 1 else maxOf(at(i + 1, j), at(i, j + 1))
                }
            }
        }
        var i = 0
        var j = 0
        // Walks the LCS table forward: a matching pair is taken at once, otherwise the side whose
        // skip keeps the longer common subsequence wins, and on a tie the old element is removed
        // before the new one is added.
        while (i < a2.size || j < b2.size) {
            when {
                i < a2.size && j < b2.size && a2[i] == b2[j] -> { ops.add(Op.Same(front + i, front + j)); i++; j++ }
                i == a2.size || (j < b2.size && at(i + 1, j) < at(i, j + 1)) -> { ops.add(Op.Added(front + j)); j++ }
                else -> { ops.add(Op.Removed(front + i)); i++ }
            }
        }
        for (k in 0 until back) ops.add(Op.Same(a.size - back + k, b.size - back + k))
        return ops
    }

    /** Inserts [block] at [index], with a blank line on each side where the neighbour is not blank. */
    private fun insert(block: String, lines: MutableList<String>, index: Int) {
        // The index is clamped, so a position past the end appends.
        val at = index.coerceIn(0, lines.size)
        val pieces = ArrayList(block.split('\n'))
        // A blank line is added only where the neighbouring line is not blank, so existing spacing
        // is not doubled.
        if (at > 0 && lines[at - 1].isNotBlank()) pieces.add(0, "")
        if (at < lines.size && lines[at].isNotBlank()) pieces.add("")
        lines.addAll(at, pieces)
    }

    /**
     * Removes [range] with the blank lines after it or, when there are none, the blank lines before it.
     * With [endsWithNewline], the last empty line stands for the final newline and is kept.
     */
    private fun remove(range: IntRange, lines: MutableList<String>, endsWithNewline: Boolean) {
        val terminal = if (endsWithNewline && lines.lastOrNull() == "") lines.size - 1 else -1
        var upper = range.last
        // The line that stands for the final newline is never swallowed as trailing blank space.
        while (upper + 1 < lines.size && upper + 1 != terminal && lines[upper + 1].isBlank()) upper++
        var lower = range.first
        // Blank lines before the range go only when none came after it, so exactly one side's
        // spacing is removed.
        if (upper == range.last) while (lower - 1 >= 0 && lines[lower - 1].isBlank()) lower--
        lines.subList(lower, upper + 1).clear()
    }

    /** The index just past the last non-blank line. */
    private fun contentEnd(lines: List<String>): Int {
        var end = lines.size
        while (end > 0 && lines[end - 1].isBlank()) end--
        return end
    }
}

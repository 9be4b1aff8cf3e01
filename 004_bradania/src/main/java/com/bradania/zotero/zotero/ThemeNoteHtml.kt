/*
 * Converts a note's HTML into markdown blocks and back into text. elements() parses the HTML with
 * ThemeNoteHtmlTree and walks the block nodes into Element values. Inline content inside those
 * blocks goes to the private Inline renderer, which also collects Zotero citations; the last
 * citation that has a source becomes the block's source. groups() and markdown() then serialise
 * the elements: each anchored block gets a marker line, and a quote can absorb the unanchored
 * paragraph after it. The keys map is passed down unchanged to every citation rendering.
 */
package com.bradania.zotero.zotero

object ThemeNoteHtml {

    /**
     * The stable part of an element's identity, never its content.
     */
    fun identity(source: ThemeZoteroNote.Source): String =
        listOf(
            source.documentId,
            source.groupId.orEmpty(),
            source.fileId.orEmpty(),
            if (source.fileId != null) source.page.toString() else "",
            source.remoteAnnotationId.orEmpty(),
        ).joinToString("|")

    /**
     * A single blocks walk appends into one fresh list, so the elements keep document order.
     */
    fun elements(html: String, keys: Map<String, String?>): List<Element> =
        ArrayList<Element>().also { blocks(ThemeNoteHtmlTree.parse(html).children, keys, it) }

    class Element(
        val kind: Kind,
        val markdown: String,
        val source: ThemeZoteroNote.Source? = null,
        val level: Int = 0,
    ) {
        /**
         * Computed again on every access from source; a block with no source has a null identity.
         */
        val identity: String? get() = source?.let { ThemeNoteHtml.identity(it) }
        val isHeading: Boolean get() = kind == Kind.HEADING

        enum class Kind { HEADING, PARAGRAPH, QUOTE, LIST, FENCE, TABLE, RULE }

        /**
         * Identity stands in for source, so two sources that differ only in fields identity
         * ignores (such as page when fileId is null) give equal elements. hashCode leaves out
         * level; equal elements still hash alike.
         */
        override fun equals(other: Any?): Boolean =
            other is Element &&
                kind == other.kind &&
                level == other.level &&
                markdown == other.markdown &&
                identity == other.identity

        override fun hashCode(): Int =
            (kind.hashCode() * 31 + markdown.hashCode()) * 31 + (identity?.hashCode() ?: 0)

        override fun toString(): String = "Element($kind, ${markdown.take(60)}, $identity)"
    }

    /**
     * Blocks are joined by a blank line; by default an anchored block's marker comes from its
     * source and no comment is attached.
     */
    fun markdown(
        elements: List<Element>,
        marker: (Element) -> String = { it.source?.marker().orEmpty() },
        withComment: (Element) -> Boolean = { false },
    ): String = groups(elements, marker, withComment).joinToString("\n\n")

    /** One markdown block per element, in note order; a quote can take the comment paragraph after it. */
    fun groups(
        elements: List<Element>,
        marker: (Element) -> String,
        withComment: (Element) -> Boolean = { false },
    ): List<String> {
        val out = ArrayList<String>()
        var i = 0
        while (i < elements.size) {
            val element = elements[i]
            // Unanchored elements pass through as they are, with no marker, and never take a
            // comment.
            if (element.source == null) {
                out += element.markdown
                i += 1
                continue
            }
            var body = element.markdown
            // Only an anchored quote can take a comment, and only when withComment accepts it and
            // the next element is an unanchored paragraph. The extra i += 1 consumes that
            // paragraph so it is not emitted again. Example: [quote(anchored),
            // paragraph(unanchored), heading] gives two groups, "> q\n\nc\nmarker" and "# h".
            if (element.kind == Element.Kind.QUOTE &&
                withComment(element) &&
                i + 1 < elements.size &&
                elements[i + 1].kind == Element.Kind.PARAGRAPH &&
                elements[i + 1].source == null
            ) {
                body += "\n\n" + elements[i + 1].markdown
                i += 1
            }
            val suffix = marker(element)
            // The marker goes on its own line directly under the body, comment included.
            out += if (suffix.isEmpty()) body else "$body\n$suffix"
            i += 1
        }
        return out
    }

    /**
     * The tree → elements walk. Consecutive inline content outside any block merges into one
     * paragraph.
     */
    private fun blocks(nodes: List<ThemeNoteHtmlTree.Node>, keys: Map<String, String?>, out: MutableList<Element>) {
        // Holds loose inline nodes; flush() turns them into one paragraph before any block node is
        // handled, so output order matches the HTML.
        val pending = ArrayList<ThemeNoteHtmlTree.Node>()
        fun flush() {
            if (pending.isNotEmpty()) paragraph(pending, keys)?.let { out += it }
            pending.clear()
        }
        for (node in nodes) {
            when {
                node.name in HEADINGS -> {
                    flush()
                    // "h3" gives level 3; the title is flattened to one line, so h2 "A  B<br>C"
                    // becomes "## A B C". Empty titles produce no element.
                    val level = node.name.substring(1).toIntOrNull() ?: 1
                    val title = ThemeNoteHtml.collapseSpaces(
                        Inline.render(node.children, keys).text.replace("\n", " "),
                    ).trim()
                    if (title.isNotEmpty()) {
                        out += Element(Element.Kind.HEADING, "#".repeat(level) + " " + title, level = level)
                    }
                }
                node.name == "p" -> {
                    flush()
                    paragraph(node.children, keys)?.let { out += it }
                }
                node.name == "blockquote" -> {
                    flush()
                    val inner = ArrayList<Element>()
                    // The quote's children are walked into a separate list. Every line of the
                    // joined inner markdown is then prefixed with "> ", and trimEnd turns the
                    // blank separator lines into a bare ">". The quote's source is the last
                    // anchored inner element, so any earlier anchors inside it are not kept.
                    blocks(node.children, keys, inner)
                    if (inner.isNotEmpty()) {
                        val body = inner.joinToString("\n\n") { it.markdown }
                        val quoted = body.split('\n').joinToString("\n") { ("> $it").trimEnd() }
                        // One quote can hold elements from more than one anchor.
                        out += Element(Element.Kind.QUOTE, quoted, inner.lastOrNull { it.source != null }?.source)
                    }
                }
                node.name == "ul" || node.name == "ol" -> {
                    flush()
                    val lines = list(node, keys, 0)
                    if (lines.isNotEmpty()) out += Element(Element.Kind.LIST, lines.joinToString("\n"))
                }
                node.name == "pre" -> {
                    flush()
                    out += fence(node)
                }
                node.name == "hr" -> {
                    flush()
                    out += Element(Element.Kind.RULE, "***")
                }
                node.name == "table" -> {
                    flush()
                    table(node, keys)?.let { out += it }
                }
                // Skipped nodes are dropped together with all their children.
                node.name in SKIPPED -> Unit
                node.name in CONTAINERS -> {
                    flush()
                    blocks(node.children, keys, out)
                }
                // A stray li outside any list becomes a one-item bullet list.
                node.name == "li" -> {
                    flush()
                    val lines = item(node, "- ", keys, 0)
                    if (lines.isNotEmpty()) out += Element(Element.Kind.LIST, lines.joinToString("\n"))
                }
                else -> {
                    // Inline content outside any block: fold it into a paragraph.
                    if (node.isText && pending.isEmpty() && node.text.isBlank()) continue
                    pending += node
                }
            }
        }
        flush()
    }

    /**
     * Every rendered line is collapsed and trimmed, and empty lines are dropped. Null means
     * nothing visible was left, and the caller then adds no element.
     */
    private fun paragraph(nodes: List<ThemeNoteHtmlTree.Node>, keys: Map<String, String?>): Element? {
        val rendered = Inline.render(nodes, keys)
        val lines = rendered.text.split('\n')
            .map { ThemeNoteHtml.collapseSpaces(it).trim() }
            .filter { it.isNotEmpty() }
        if (lines.isEmpty()) return null
        return Element(Element.Kind.PARAGRAPH, lines.joinToString("\n"), rendered.source)
    }

    private fun list(node: ThemeNoteHtmlTree.Node, keys: Map<String, String?>, depth: Int): List<String> {
        val isOl = node.name == "ol"
        // A start attribute that is missing or not numeric counts from 1.
        var number = node.attributes["start"]?.toLongOrNull() ?: 1L
        val out = ArrayList<String>()
        for (child in node.children) {
            when {
                child.name == "li" -> {
                    val marker = if (isOl) "$number. " else "- "
                    number++
                    out += item(child, marker, keys, depth)
                }
                // A list placed directly inside a list is rendered one level deeper, with no item
                // of its own.
                child.name == "ul" || child.name == "ol" -> out += list(child, keys, depth + 1)
                child.isText && child.text.isBlank() -> Unit
                else -> out += item(child, if (isOl) "$number. " else "- ", keys, depth)
            }
        }
        return out
    }

    /**
     * Each depth level adds two spaces. Continuation lines are indented by the marker's width so
     * they line up under the first line. Example: marker "10. " at depth 1 gives "  10. a" then "
     * b".
     */
    private fun item(node: ThemeNoteHtmlTree.Node, marker: String, keys: Map<String, String?>, depth: Int): List<String> {
        val pad = "  ".repeat(depth)
        val body = ArrayList<ThemeNoteHtmlTree.Node>()
        val nested = ArrayList<String>()
        for (child in node.children) {
            if (child.name == "ul" || child.name == "ol") {
                nested += list(child, keys, depth + 1)
            } else {
                body += child
            }
        }
        val lines = Inline.render(body, keys).text.split('\n')
            .map { ThemeNoteHtml.collapseSpaces(it).trim() }
            .filter { it.isNotEmpty() }
        val out = ArrayList<String>()
        val indent = " ".repeat(marker.length)
        lines.forEachIndexed { i, line -> out += pad + (if (i == 0) marker else indent) + line }
        // An item that holds only a nested list still gets a bare marker, so the nested lines have
        // a parent.
        if (lines.isEmpty() && nested.isNotEmpty()) out += pad + marker.trimEnd()
        return out + nested
    }

    private fun fence(node: ThemeNoteHtmlTree.Node): Element {
        // Reads the language from a "language-" class on the inner code tag; the offset 9 is the
        // length of "language-".
        val language = node.children.find { it.name == "code" }?.attributes?.get("class")
            ?.let { cls ->
                val at = cls.indexOf("language-")
                if (at >= 0) cls.substring(at + 9).takeWhile { !it.isWhitespace() } else null
            }
            .orEmpty()
        // Trailing newlines and one leading newline are removed from the raw text.
        val inner = node.rawText.trimEnd('\n').let { if (it.startsWith("\n")) it.substring(1) else it }
        // Content that already starts with a fence is kept as it is, without another fence around
        // it.
        if (inner.trimStart().startsWith("```") || inner.trimStart().startsWith("~~~")) {
            return Element(Element.Kind.FENCE, inner)
        }
        // The fence is one backtick longer than the longest run inside, with a minimum of three.
        // Example: content containing "````" gets a fence of five.
        val run = "`".repeat(maxOf(3, ThemeNoteHtml.longestRun('`', inner) + 1))
        return Element(Element.Kind.FENCE, "$run$language\n$inner\n$run")
    }

    private fun table(node: ThemeNoteHtmlTree.Node, keys: Map<String, String?>): Element? {
        val rows = ArrayList<List<String>>()
        // Descends through every non-text child, such as thead or tbody, to reach tr rows. Cells
        // are flattened to one line and their pipes are escaped.
        fun collect(n: ThemeNoteHtmlTree.Node) {
            for (child in n.children) {
                when {
                    child.name == "tr" -> {
                        val cells = child.children
                            .filter { it.name == "td" || it.name == "th" }
                            .map { cell ->
                                ThemeNoteHtml.collapseSpaces(
                                    Inline.render(cell.children, keys).text.replace("\n", " "),
                                ).trim().replace("|", "\\|")
                            }
                        if (cells.isNotEmpty()) rows += cells
                    }
                    !child.isText -> collect(child)
                }
            }
        }
        collect(node)
        // The first row becomes the header; a table with no rows yields no element.
        val header = rows.firstOrNull() ?: return null
        val out = ArrayList<String>()
        out += "| " + header.joinToString(" | ") + " |"
        // The separator count follows the header; other rows are written with their own cell
        // counts.
        out += "|" + (" --- |".repeat(header.size))
        rows.drop(1).forEach { out += "| " + it.joinToString(" | ") + " |" }
        return Element(Element.Kind.TABLE, out.joinToString("\n"))
    }

    private val HEADINGS = setOf("h1", "h2", "h3", "h4", "h5", "h6")

    /** Layout that carries no text of its own — its children render in place. */
    private val CONTAINERS = setOf(
        "div", "section", "article", "main", "header", "footer", "aside", "nav", "figure",
        "figcaption", "details", "summary", "body", "html", "dl", "dd", "dt", "form",
        "fieldset", "center", "address", "#root",
    )

    /** Never content. */
    private val SKIPPED = setOf("head", "script", "style", "title", "meta", "link", "template")

    /**
     * Inline HTML → markdown plus the citations found along the way, in document order.
     */
    private class Inline(private val keys: Map<String, String?>) {
        // text and citations grow as nodes are written. pendingHighlight holds the annotation from
        // a highlight or underline span until the next citation takes it.
        val text = StringBuilder()
        val citations = ArrayList<ThemeNoteHtmlZotero.Citation>()
        var pendingHighlight: ThemeNoteHtmlZotero.Highlight? = null

        fun write(nodes: List<ThemeNoteHtmlTree.Node>) = nodes.forEach(::write)

        fun write(node: ThemeNoteHtmlTree.Node) {
            if (node.isText) {
                text.append(node.text)
                return
            }
            val classes = node.attributes["class"].orEmpty().split(' ').filter { it.isNotEmpty() }
                .map { it.lowercase() }.toSet()
            when (node.name) {
                "script" -> Unit // never content
                "b", "strong" -> wrap(node, "**")
                "i", "em" -> wrap(node, "*")
                "code", "tt", "samp", "kbd" -> code(node)
                "br" -> text.append('\n')
                "img" -> node.attributes["alt"]?.takeIf { it.isNotBlank() }?.let { text.append(it) }
                "a" -> link(node)
                "span" -> when {
                    "citation" in classes -> citation(node)
                    "highlight" in classes || "underline" in classes -> {
                        node.attributes["data-annotation"]?.let {
                            pendingHighlight = ThemeNoteHtmlZotero.highlight(it)
                        }
                        write(node.children)
                    }
                    else -> write(node.children)
                }
                "head", "title", "style" -> Unit // never content
                "div", "p", "li", "tr", "ul", "ol", "table", "pre", "h1", "h2", "h3", "h4", "h5", "h6", "blockquote" -> {
                    // Block tags inside inline content become line breaks. A break is added before
                    // the tag unless text is empty or already ends in a bare "\n", and one is
                    // always ensured after it.
                    if (text.isNotEmpty() && !ThemeNoteHtml.endsWithLineFeed(text.toString())) text.append('\n')
                    write(node.children)
                    if (!ThemeNoteHtml.endsWithLineFeed(text.toString())) text.append('\n')
                }
                else -> write(node.children)
            }
        }

        /**
         * A Zotero citation is recorded with any pending highlight and written in its markdown
         * form; without readable citation data its children are written as they are.
         */
        private fun citation(node: ThemeNoteHtmlTree.Node) {
            // The label comes from the raw text, flattened to a single line.
            val label = ThemeNoteHtml.collapseSpaces(node.rawText.replace("\n", " ")).trim()
            val items = node.attributes["data-citation"]?.let { ThemeNoteHtmlZotero.citation(it) }
                ?: return write(node.children)
            val cite = ThemeNoteHtmlZotero.Citation(items, label, highlight = pendingHighlight)
            // A highlight is attached to one citation only.
            pendingHighlight = null
            citations += cite
            text.append(ThemeNoteHtmlZotero.markdown(cite, keys))
        }

        private fun wrap(node: ThemeNoteHtmlTree.Node, marker: String) {
            // The nested renderer shares highlight state both ways and passes its citations up, so
            // citations inside bold text are still recorded.
            val inner = Inline(keys).also { it.pendingHighlight = pendingHighlight }
            inner.write(node.children)
            citations += inner.citations
            pendingHighlight = inner.pendingHighlight
            // Each line is wrapped on its own, so no run spans a line break.
            text.append(
                inner.text.toString().split('\n').joinToString("\n") { line ->
                    val core = line.trim()
                    // Blank lines are left unwrapped. Other lines keep their outer spaces outside
                    // the markers, so " a\nb " becomes " **a**\n**b** ".
                    if (core.isEmpty()) line
                    else line.takeWhile { it == ' ' }.length.let { lead ->
                        " ".repeat(lead) + marker + core + marker +
                            " ".repeat(line.takeLastWhile { it == ' ' }.length)
                    }
                },
            )
        }

        private fun code(node: ThemeNoteHtmlTree.Node) {
            val content = node.rawText.replace("\n", " ")
            if (content.isEmpty()) return
            // The delimiter is one backtick longer than any run inside, with padding when the
            // content touches a backtick. Example: "a`b" gives "``a`b``", and "`x" gives "`` `x
            // ``".
            val run = "`".repeat(ThemeNoteHtml.longestRun('`', content) + 1)
            val pad = if (content.startsWith("`") || content.endsWith("`")) " " else ""
            text.append(run).append(pad).append(content).append(pad).append(run)
        }

        private fun link(node: ThemeNoteHtmlTree.Node) {
            val href = node.attributes["href"].orEmpty().trim()
            val link = ThemeNoteHtmlZotero.ZoteroLink.parse(href)
            // A Zotero link following a citation that has none yet belongs to that citation.
            if (link != null && citations.lastOrNull()?.link == null && citations.isNotEmpty()) {
                citations[citations.lastIndex].link = link
                return
            }
            val inner = Inline(keys).also { it.write(node.children) }
            citations += inner.citations
            val label = inner.text.toString().trim()
            when {
                // An empty or "#" href writes only the text. An empty label, or one equal to the
                // href, becomes an autolink. Otherwise a markdown link is written with spaces
                // encoded as %20.
                href.isEmpty() || href.startsWith("#") -> text.append(inner.text)
                label.isEmpty() || label == href -> text.append("<").append(href).append(">")
                else -> text.append("[").append(label).append("](")
                    .append(href.replace(" ", "%20")).append(")")
            }
        }

        // The rendered inline text together with the source of the last citation that has one.
        class Rendered(val text: String, val source: ThemeZoteroNote.Source?)

        companion object {
            fun render(nodes: List<ThemeNoteHtmlTree.Node>, keys: Map<String, String?>): Rendered {
                val inline = Inline(keys)
                inline.write(nodes)
                // The element is anchored by its last anchored citation; a trailing token that
                // never resolved must not turn an anchored line into an unanchored one.
                return Rendered(
                    inline.text.toString(),
                    inline.citations.lastOrNull { it.source != null }?.source,
                )
            }
        }
    }

    /**
     * Length of the longest run of mark in s; for example "a``b```" gives 3.
     */
    private fun longestRun(mark: Char, s: String): Int {
        var best = 0
        var run = 0
        for (c in s) {
            run = if (c == mark) run + 1 else 0
            if (run > best) best = run
        }
        return best
    }

    /** Collapses each run of spaces into a single space. */
    fun collapseSpaces(s: String): String {
        // Only the space character is collapsed, not tabs or line breaks; a string without a
        // double space is returned unchanged.
        if (!s.contains("  ")) return s
        val out = StringBuilder(s.length)
        var space = false
        for (c in s) {
            if (c == ' ') {
                if (!space) out.append(c)
                space = true
            } else {
                out.append(c)
                space = false
            }
        }
        return out.toString()
    }

    /**
     * A trailing "\r\n" does not count as ending in a line feed.
     */
    private fun endsWithLineFeed(s: String): Boolean = s.endsWith("\n") && !s.endsWith("\r\n")
}

package com.bradania.zotero.zotero

import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.annotations.parseVisibleHighlights
import com.bradania.mendeley.cite.styles.StyledText
import com.bradania.mendeley.cite.styles.ThemeCitations
import java.io.File
import java.nio.file.Files

/**
 * Renders theme parts as Zotero note HTML.
 */
object ThemeZoteroNote {
    /**
     * Link text placed after a citation span when the styled citation does not itself serve as the
     * link.
     */
    const val LINK_MARK = "\u2197"

    /**
     * Group 1 is the leading indent, group 3 the number of an ordered marker (one to nine digits
     * before '.' or ')'), group 4 the item text; e.g. "  2) foo" gives indent "  ", number "2",
     * text "foo".
     */
    private val listLine =
        Regex("""^([ \t]*)([-*+]|(\d{1,9})[.)])[ \t]+(.*)$""")

    /**
     * indent counts a tab as four columns and a space as one; start is null for bullet items.
     */
    private class ListItem(
        val indent: Int,
        val ordered: Boolean,
        val start: Int?,
        val text: String,
    )

    sealed interface Part {
        // Level is clamped to 1..6 when rendered, and a level-1 heading as the first part replaces
        // the generated title.
        data class Heading(
            val level: Int,
            val title: String,
            val line: Int? = null,
        ) : Part

        // Rendered escaped inside pre with trailing newlines removed, so Markdown in it stays
        // literal.
        data class Fence(
            val body: String,
            val lines: IntRange? = null,
        ) : Part

        // Without a quote, body goes through paragraph(); with one, the quote is block-quoted,
        // citation is appended as escaped plain text and comment follows as its own paragraph.
        data class Own(
            val body: String,
            val quote: String? = null,
            val citation: String? = null,
            val comment: String? = null,
            val lines: IntRange? = null,
            val markerLine: Int? = null,
        ) : Part

        // citation is the written citation text; it supplies the locator, the fallback label and
        // the cluster looked up in Labels.
        data class Passage(
            val source: Source,
            val quote: String?,
            val citation: String?,
            val comment: String?,
            val lines: IntRange? = null,
            val markerLine: Int? = null,
        ) : Part
    }

    /**
     * part is null only for the generated title heading.
     */
    class Piece(
        val part: Part?,
        val html: String,
    )

    /** Formatted citation text for a citation cluster, as the active style renders it. */
    interface Labels {
        /**
         * When true, the styled text becomes the link text and the computed label stays inside the
         * citation item.
         */
        val isNumeric: Boolean

        /**
         * A null or empty result makes the passage fall back to its computed label.
         */
        fun citation(cluster: String): StyledText?

        companion object {
            // Reads style.isNumeric on each access rather than once.
            fun of(citations: ThemeCitations): Labels =
                object : Labels {
                    override val isNumeric: Boolean
                        get() = citations.style.isNumeric

                    override fun citation(cluster: String): StyledText? = citations.citation(cluster)
                }
        }
    }

    /**
     * Remote Zotero keys of local annotations, read once per attachment from
     * the PDF's sidecar file.
     */
    class AnnotationKeys(private val files: File) {
        /**
         * Cached per fileId; a missing or unparsable sidecar caches an empty map, so the file is
         * not read again.
         */
        private val byFile = HashMap<String, Map<String, String>>()

        /**
         * Null or empty ids return null without touching the cache.
         */
        fun of(fileId: String?, annotationId: String?): String? {
            if (fileId.isNullOrEmpty() || annotationId.isNullOrEmpty()) return null
            val keys =
                byFile.getOrPut(fileId) {
                    // The attachment is looked up as "<fileId>.pdf" inside files.
                    val sidecar = AnnotationSidecarStore.sidecarFor(File(files, "$fileId.pdf"))
                    if (!sidecar.isFile) {
                        emptyMap()
                    } else {
                        // A parse failure becomes an empty list; rows without a remote key are
                        // dropped, and on duplicate ids toMap keeps the last row.
                        runCatching { parseVisibleHighlights(Files.readAllBytes(sidecar.toPath())) }
                            .getOrDefault(emptyList())
                            .mapNotNull { row -> row.remoteKey?.let { row.id to it } }
                            .toMap()
                    }
                }
            return keys[annotationId]
        }
    }

    /**
     * Where a passage was taken from: a document and page, with optional
     * attachment, group and remote annotation ids.
     */
    data class Source(
        val documentId: String,
        val page: Int,
        val fileId: String? = null,
        val groupId: String? = null,
        val remoteAnnotationId: String? = null,
        val isLocal: Boolean = false,
    ) {
        /**
         * Hidden provenance marker for a generated passage, written as an
         * HTML comment.
         */
        fun marker(): String {
            // Attributes always appear in this order; empty optional ones are left out. E.g.
            // documentId "A B", page 3 and no other ids give <!-- bradania:from v=1 doc="A%20B"
            // page=3 mode=pdf -->.
            val attributes = buildList {
                add("v=1")
                add("doc=\"${encode(documentId)}\"")
                encode("file", fileId)?.let(::add)
                encode("group", groupId)?.let(::add)
                // A negative page is written as 0.
                add("page=${page.coerceAtLeast(0)}")
                add("mode=pdf")
                encode("mann", remoteAnnotationId)?.let(::add)
            }.joinToString(" ")
            return "<!-- bradania:from $attributes -->"
        }

        /**
         * Null or empty values give null, so the attribute is omitted rather than written empty.
         */
        private fun encode(key: String, value: String?): String? =
            value?.takeIf { it.isNotEmpty() }?.let { "$key=\"${encode(it)}\"" }

        private companion object {
            /** RFC 3986 unreserved characters plus ':', '/' and '+', written literally. */
            const val SAFE =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" +
                    "0123456789._~:/+-"

            /** Percent-encodes [value]; of two hyphens in a row, the second is encoded. */
            fun encode(value: String): String {
                val output = StringBuilder(value.length + 8)
                var previousHyphen = false
                // Works on UTF-8 bytes, so a non-ASCII character becomes several escapes, e.g. "é"
                // becomes "%C3%A9".
                for (byte in value.toByteArray(Charsets.UTF_8)) {
                    val code = byte.toInt() and 0xFF
                    val hyphen = code == '-'.code
                    // previousHyphen is cleared after an encoded hyphen, so "a--b" becomes
                    // "a-%2Db" and "---" becomes "-%2D-": no two literal hyphens ever sit side by
                    // side.
                    val safe = code < 0x80 && code.toChar() in SAFE && !(hyphen && previousHyphen)
                    if (safe) {
                        output.append(code.toChar())
                    } else {
                        output.append('%')
                        output.append(HEX[code ushr 4])
                        output.append(HEX[code and 0x0F])
                    }
                    previousHyphen = hyphen && safe
                }
                return output.toString()
            }

            /**
             * Uppercase hex digits indexed by a four-bit nibble.
             */
            val HEX = "0123456789ABCDEF".toCharArray()
        }
    }

    fun html(
        parts: List<Part>,
        title: String,
        papers: Map<String, ZoteroClient.RemoteDocument>,
        references: List<StyledText>,
        referencesHeading: String,
        numbered: Boolean = false,
        userId: String? = null,
        labels: Labels? = null,
    ): String {
        // References are appended inside the same div after all pieces; the heading is escaped,
        // but each entry's html is inserted as already formatted.
        val out = StringBuilder("<div data-schema-version=\"9\">")
        for (piece in pieces(parts, title, papers, userId, labels)) {
            out.append(piece.html)
        }
        if (references.isNotEmpty()) {
            // numbered picks an ordered list so entries show in citation order; no references
            // means no heading at all.
            val list = if (numbered) "ol" else "ul"
            out.append("<h2>").append(escape(referencesHeading)).append("</h2><").append(list).append(">")
            for (entry in references) {
                out.append("<li>").append(entry.html).append("</li>")
            }
            out.append("</").append(list).append(">")
        }
        return out.append("</div>").toString()
    }

    /**
     * The bibliography entries plus a placeholder for every unresolved key, and
     * whether they are numbered in citation order.
     */
    fun references(citations: ThemeCitations): Pair<List<StyledText>, Boolean> {
        // Each unresolved key becomes a visible "[@key]" placeholder.
        val unresolved = citations.unresolvedKeys.map { StyledText("[@$it]") }
        // A numeric style is ordered only when every key resolved; e.g. with an unresolved "smith"
        // the style's own entries are used, "[@smith]" is appended last and the list is bulleted.
        val ordered = citations.style.isNumeric && unresolved.isEmpty()
        val entries =
            if (ordered) {
                // Listed keys without a reference entry are skipped.
                citations.listedKeys.mapNotNull { citations.references[it]?.entry }
            } else {
                citations.entries
            }
        return (entries + unresolved) to ordered
    }

    fun html(
        parts: List<Part>,
        title: String,
        papers: Map<String, ZoteroClient.RemoteDocument>,
        citations: ThemeCitations,
        referencesHeading: String,
        userId: String?,
    ): String {
        // Derives the references and their numbering from citations and wraps citations as Labels
        // for passage citations.
        val (references, numbered) = references(citations)
        return html(parts, title, papers, references, referencesHeading, numbered, userId, Labels.of(citations))
    }

    /** One HTML piece per part, led by an `<h1>` title unless the parts open with one. */
    fun pieces(
        parts: List<Part>,
        title: String,
        papers: Map<String, ZoteroClient.RemoteDocument>,
        userId: String?,
        labels: Labels? = null,
    ): List<Piece> {
        val out = ArrayList<Piece>()
        val first = parts.firstOrNull()
        // With no parts, the result is just the title heading.
        if (first !is Part.Heading || first.level != 1) {
            out.add(Piece(null, "<h1>${escape(title)}</h1>"))
        }
        for (part in parts) {
            out.add(Piece(part, html(part, papers, userId, labels)))
        }
        return out
    }

    private fun html(
        part: Part,
        papers: Map<String, ZoteroClient.RemoteDocument>,
        userId: String?,
        labels: Labels?,
    ): String =
        when (part) {
            is Part.Heading -> {
                // E.g. level 0 renders as h1 and level 9 as h6.
                val level = part.level.coerceIn(1, 6)
                "<h$level>${ThemeNoteHtmlMarkdown.inline(part.title)}</h$level>"
            }
            is Part.Fence -> "<pre>${escape(part.body.trimEnd('\n'))}</pre>"
            is Part.Own -> {
                val quote = part.quote
                if (quote == null) {
                    paragraph(part.body.trimEnd('\n'))
                } else {
                    // The Own citation is escaped text only, never a link or citation span.
                    val cited = part.citation?.let { " " + escape(it.trim()) } ?: ""
                    "<blockquote><p>${lines(quote)}$cited</p></blockquote>" +
                        (part.comment?.let { "<p>${lines(it)}</p>" } ?: "")
                }
            }
            is Part.Passage -> {
                // The leading space separates the citation from the quote or comment text.
                val cite = " " + citation(part, papers, userId, labels)
                val quote = part.quote
                if (quote == null) {
                    "<p>${lines(part.comment ?: "")}$cite</p>"
                } else {
                    "<blockquote><p>${lines(quote)}$cite</p></blockquote>" +
                        (part.comment?.let { "<p>${lines(it)}</p>" } ?: "")
                }
            }
        }

    /** A block quote when every line starts with `>`, else a list, else a plain paragraph. */
    private fun paragraph(body: String): String {
        // The body is trimmed first; an empty body gives one empty row, which is neither quoted
        // nor a list item, so it ends as "<p></p>".
        val rows = body.trim().lines()
        if (rows.all { it.trimStart().startsWith(">") }) {
            return "<blockquote><p>" +
                rows.joinToString("<br>") { ThemeNoteHtmlMarkdown.inline(unquoted(it).trim()) } +
                "</p></blockquote>"
        }
        // The list is used only when every row parsed as an item; otherwise the body falls back to
        // a paragraph.
        list(rows)?.let { return it }
        return "<p>${lines(body)}</p>"
    }

    /**
     * Strips one '>' and at most one following space, so "> > x" keeps "> x" and nested quotes are
     * not unfolded.
     */
    private fun unquoted(line: String): String {
        var text = line.trimStart()
        if (text.startsWith(">")) text = text.substring(1)
        if (text.startsWith(" ")) text = text.substring(1)
        return text
    }

    /**
     * Returns null unless every line is one coherent simple list.
     */
    private fun list(rows: List<String>): String? {
        val items =
            rows.map { row ->
                val match = listLine.matchEntire(row) ?: return null
                ListItem(
                    indent = match.groupValues[1].fold(0) { total, char ->
                        total + if (char == '\t') 4 else 1
                    },
                    ordered = match.groups[3] != null,
                    start = match.groups[3]?.value?.toIntOrNull(),
                    text = match.groupValues[4],
                )
            }
        if (items.isEmpty()) return null

        val html = StringBuilder()
        // Each entry is the indent and tag of a list still open; the last item's li stays open so
        // a deeper list can nest inside it.
        val stack = ArrayList<Pair<Int, String>>()
        for (item in items) {
            val tag = if (item.ordered) "ol" else "ul"
            // Closes lists deeper than this item. E.g. "- a", "  - b", "- c" gives
            // <ul><li>a<ul><li>b</li></ul></li><li>c</li></ul>.
            while (stack.isNotEmpty() && item.indent < stack.last().first) {
                html.append("</li></${stack.last().second}>")
                stack.removeAt(stack.lastIndex)
            }

            val current = stack.lastOrNull()
            // At the same indent, the previous item is closed; if the marker kind changed, its
            // list is closed too so a new one opens below.
            if (current != null && item.indent == current.first) {
                html.append("</li>")
                if (current.second != tag) {
                    html.append("</${current.second}>")
                    stack.removeAt(stack.lastIndex)
                }
            }

            val after = stack.lastOrNull()
            // A new list opens when none is open, the item is deeper, or the kind differs; indents
            // 0, 4, 2 therefore nest the third item in a new list under the first.
            if (after == null || item.indent > after.first || after.second != tag) {
                val start =
                    if (item.ordered && (item.start ?: 1) != 1) {
                        " start=\"${item.start ?: 1}\""
                    } else {
                        ""
                    }
                html.append("<$tag$start>")
                stack.add(item.indent to tag)
            }
            // The li stays open until the next item or the final unwinding closes it.
            html.append("<li>").append(ThemeNoteHtmlMarkdown.inline(item.text.trim()))
        }
        // Closes every list still open, innermost first.
        while (stack.isNotEmpty()) {
            val item = stack.removeAt(stack.lastIndex)
            html.append("</li></${item.second}>")
        }
        return html.toString()
    }

    /**
     * The citation after a passage: a Zotero citation span plus a link when the
     * source has a Zotero link and a user id is known, a plain link without a
     * user id, and the written citation or label when there is no link.
     */
    private fun citation(
        part: Part.Passage,
        papers: Map<String, ZoteroClient.RemoteDocument>,
        userId: String?,
        labels: Labels?,
    ): String {
        val label = label(part, papers)
        // A source without a link (local or no document id) shows its written citation, or else
        // the label in parentheses.
        val link = link(part.source) ?: return part.citation?.let { escape(it.trim()) } ?: "(${escape(label)})"
        // An empty user id gives a plain link with no citation span.
        val data = if (userId.isNullOrEmpty()) null else citationData(part, userId)
        if (data == null) {
            return "(<a href=\"${escape(link)}\">${escape(label)}</a>)"
        }
        val span = "<span class=\"citation\" data-citation=\"${escape(data)}\">"
        val citationItem = "(<span class=\"citation-item\">${escape(label)}</span>)"
        val anchor = "<a href=\"${escape(link)}\">"
        val cluster = part.citation
        // Styled text is used only when a citation cluster exists and the lookup returns non-empty
        // text.
        val styled =
            if (labels != null && cluster != null) {
                labels.citation(cluster.trim())?.takeIf { !it.isEmpty() }
            } else {
                null
            }
        if (labels != null && styled != null) {
            // Numeric styles keep the label in the span and link the styled number; other styles
            // put the styled text in the span and link the arrow.
            if (labels.isNumeric) {
                return span + citationItem + "</span> " + anchor + styled.html + "</a>"
            }
            return span + spanContent(styled) + "</span> " + anchor + LINK_MARK + "</a>"
        }
        return span + citationItem + "</span> " + anchor + LINK_MARK + "</a>"
    }

    /**
     * Wraps the text inside a leading parenthesis in a citation item span,
     * keeping the styling of every character; otherwise wraps the whole text.
     */
    private fun spanContent(citation: StyledText): String {
        // Makes one run per character, copying every other attribute of its original run.
        fun styled(part: List<Pair<Char, StyledText.Run>>): StyledText =
            StyledText(part.map { (c, run) -> run.copy(text = c.toString()) })

        // Flattening to characters lets a split point fall inside a run.
        val characters = citation.runs.flatMap { run -> run.text.map { it to run } }
        var close: Int? = null
        // Counts parenthesis depth from the leading '(' to find its matching ')'; unbalanced text
        // leaves close null.
        if (characters.firstOrNull()?.first == '(') {
            var depth = 0
            for ((index, item) in characters.withIndex()) {
                if (item.first == '(') depth++
                if (item.first == ')') depth--
                if (depth == 0) {
                    close = index
                    break
                }
            }
        }
        // close > 1 requires text between the parentheses, e.g. "(Smith 2020) p" gives "(" +
        // span("Smith 2020") + ")" + " p"; "()" or no leading '(' wraps the whole text.
        if (close != null && close > 1) {
            return "(<span class=\"citation-item\">" + styled(characters.subList(1, close)).html + "</span>)" +
                styled(characters.subList(close + 1, characters.size)).html
        }
        return "<span class=\"citation-item\">${citation.html}</span>"
    }

    /**
     * The text is trimmed first, then each line gets inline Markdown and lines are joined with
     * <br>.
     */
    private fun lines(text: String): String =
        text.trim().lines().joinToString("<br>") { ThemeNoteHtmlMarkdown.inline(it) }

    private fun escape(s: String): String = ThemeNoteHtmlMarkdown.escape(s)

    /**
     * The locator text after the first comma inside the brackets, e.g.
     * the "p. 27" from "[Author, p. 27]". Null when no comma is present.
     */
    fun locator(citation: String): String? {
        val trimmed = citation.trim()
        // All leading and trailing brackets are stripped, not just one pair.
        val inner =
            trimmed
                .trim('[', ']')

        // Splits at the first comma, so "[Smith, 2020, p. 4]" yields "2020, p. 4".
        val comma = inner.indexOf(',')
        if (comma < 0) return null
        return inner
            .substring(comma + 1)
            .trim()
            .takeIf { it.isNotEmpty() }
    }

    /**
     * The label for [part]: the source's author and year plus the citation's
     * locator. Falls back to the trimmed citation, then to the locator or a
     * plain page number.
     */
    private fun label(part: Part.Passage, papers: Map<String, ZoteroClient.RemoteDocument>): String {
        // E.g. a known paper "Smith & Jones, 2020" and citation "[X, p. 27]" give "Smith & Jones,
        // 2020, p. 27"; without the paper, citation "[Smith, p. 3]" gives "Smith, p. 3".
        val cluster = part.citation
        val tail = cluster?.let(::locator)
        val name = papers[part.source.documentId]?.let(::authorYear)
        if (name != null) {
            return listOfNotNull(name, tail).joinToString(", ")
        }
        if (cluster != null) return cluster.trim().trim('[', ']', '(', ')')
        // Pages are zero-based, so page 0 with no citation is labelled "p. 1".
        return tail ?: "p. ${part.source.page + 1}"
    }

    /**
     * Zotero's percent-encoded citation data for [part]: one citation item
     * with its locator, pointing at the item's zotero.org URI in the group
     * library or else the user's library.
     */
    fun citationData(part: Part.Passage, userId: String): String {
        val source = part.source
        // A null or empty group id uses the user's library.
        val library = source.groupId?.takeIf { it.isNotEmpty() }?.let { "groups/$it" } ?: "users/$userId"
        val locatorText = part.citation?.let(::locator)
        val item =
            buildString {
                append("{")
                locatorText?.let { text ->
                    val locator = ThemeNoteHtmlZotero.locatorParts(text)
                    locator.second?.let { append("\"label\":").append(jsonString(it)).append(',') }
                    append("\"locator\":").append(jsonString(locator.first)).append(',')
                }
                append("\"uris\":[")
                append(jsonString("http://zotero.org/$library/items/${source.documentId}"))
                append("]}")
            }
        return ThemeNoteHtmlMarkdown.encodeURIComponent("{\"citationItems\":[$item],\"properties\":{}}")
    }

    private fun jsonString(value: String): String =
        buildString {
            append('"')
            for (character in value) {
                when (character) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\b' -> append("\\b")
                    '\u000C' -> append("\\f")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else ->
                        if (character < ' ') {
                            append("\\u")
                            append(character.code.toString(16).padStart(4, '0'))
                        } else {
                            append(character)
                        }
                }
            }
            append('"')
        }

    /**
     * "Family, year" for one author, "A & B" for two and "A et al." for more;
     * null when no author family name is known.
     */
    fun authorYear(paper: ZoteroClient.RemoteDocument): String? {
        // authorNames wins when non-empty; otherwise authors is split on "; " and blank names are
        // dropped.
        val names = paper.authorNames.ifEmpty { paper.authors.split("; ").filter(String::isNotBlank) }
        // Names with no family part, such as "" or ",", are dropped before counting.
        val families = names.map(::familyOf).filter(String::isNotEmpty)
        val first = families.firstOrNull() ?: return null
        val who =
            when (families.size) {
                1 -> first
                2 -> "$first & ${families[1]}"
                else -> "$first et al."
            }
        // Without a year only the names are returned.
        return paper.year?.let { "$who, $it" } ?: who
    }

    private fun familyOf(display: String): String {
        val trimmed = display.trim()
        val comma = trimmed.indexOf(',')
        // "Smith, Jane" gives "Smith", "Jane Smith" stays whole, and ", X" gives "X" because a
        // comma at index 0 is stripped instead.
        return if (comma > 0) trimmed.substring(0, comma).trim() else trimmed.trimStart(',').trim()
    }

    fun link(source: Source): String? {
        // Local sources and empty document ids have no link, which makes citation() fall back to
        // plain text.
        if (source.isLocal || source.documentId.isEmpty()) return null

        // "library" is the personal library path segment, unlike "users/<id>" in citation data.
        val library = source.groupId?.takeIf { it.isNotEmpty() }?.let { "groups/$it" } ?: "library"
        source.fileId?.takeIf { it.isNotEmpty() }?.let { attachmentId ->
            val query = buildString {
                // The page is written one-based.
                append("page=").append(source.page + 1)
                // Open at the annotation when its remote id is known.
                source.remoteAnnotationId?.takeIf { it.isNotEmpty() }?.let {
                    append("&annotation=").append(it)
                }
            }
            return "zotero://open-pdf/$library/items/$attachmentId?$query"
        }
        // Without an attachment id the link selects the document item instead of opening a PDF.
        return "zotero://select/$library/items/${source.documentId}"
    }
}

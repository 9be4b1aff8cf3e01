package com.bradania.zotero.zotero

/**
 * A small, permissive HTML *tree* reader for note documents.
 *
 * Unlike [ThemeNoteHtml], which works over flat markup, this builds a real tree
 * so callers can test an element's ancestry, drop a whole subtree, or promote a
 * block in place.
 *
 * This is NOT a spec-conformant HTML5 parser (no adoption agency, foster parenting
 * or insertion modes). It implements a few recovery rules:
 *
 *  - void elements (`br`, `img`, `hr`, …) never take children
 *  - a self-closing `/>` also closes the element
 *  - an opening block element implicitly closes an open `<p>` in its scope, and
 *    `<li>`, `<tr>`, `<td>`/`<th>` close an open element of their own kind in
 *    scope, so an un-closed `<p>a<p>b` yields two sibling paragraphs, while
 *    still nesting correctly inside a fresh blockquote/div
 *  - `<pre>` content is kept verbatim (no whitespace collapsing)
 *  - stray / `</br>`-style close tags with no matching opener are ignored, so a
 *    `<p>…</br></p>` can never reparent siblings under a phantom element
 */
object ThemeNoteHtmlTree {
    /** Void elements: rendered (`br`, `img`) or inert (`meta`, `link`, `input`, …)
     *  — either way they never take children, so a trailing `<br /></p>` can't
     *  strand an open sibling at <body>. */
    private val voidElements = setOf(
        "area", "base", "br", "col", "embed", "hr", "img", "input", "link",
        "meta", "param", "source", "track", "wbr",
    )

    /** Start tags that implicitly close an open `<p>`: any block-level element. */
    private val closesParagraph = setOf(
        "address", "article", "aside", "blockquote", "details", "div", "dl",
        "fieldset", "figcaption", "figure", "footer", "form", "h1", "h2", "h3",
        "h4", "h5", "h6", "header", "hr", "main", "nav", "ol", "p", "pre",
        "section", "table", "ul",
    )

    /** Elements at which the search for an open `<p>` to close stops. */
    private val scopeBoundaries = setOf(
        "#root", "html", "body", "blockquote", "div", "li", "td", "th",
        "table", "ul", "ol", "section", "article",
    )

    /**
     * A node of the parsed tree. Elements carry [name] + [attributes] +
     * [children]; text runs are `#text` nodes whose [text] field is the
     * decoded character content. The synthetic `#root` node owns the tree.
     */
    class Node(
        val name: String,
        val attributes: Map<String, String> = emptyMap(),
        var text: String = "",
    ) {
        val children = ArrayList<Node>()

        val isText: Boolean get() = name == "#text"

        /** Fresh traversal of the subtree's raw (uncollapsed) text; a `br`
         *  yields a newline. */
        val rawText: String
            get() = if (isText) {
                text
            } else if (name == "br") {
                "\n"
            } else {
                // A fresh string is built on each access, so repeated reads over a deep subtree
                // repeat the walk.
                buildString { children.forEach { append(it.rawText) } }
            }
    }

    /** Collapse each run of space, tab, CR, LF, form feed or NBSP to one space. */
    private fun collapseWhitespace(s: String): String = buildString {
        // This is true while the previous character was whitespace, so only the first of a run is
        // appended.
        var last = false
        for (c in s) {
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u000C' || c == '\u00A0') {
                if (!last) append(' ')
                last = true
            } else {
                append(c)
                last = false
            }
        }
    }

    /** Parse [html] into a `#root` tree of element and `#text` nodes. */
    fun parse(html: String): Node {
        val root = Node("#root")
        val stack = ArrayList<Node>().apply { add(root) }
        var preDepth = 0
        fun pop(to: Int) {
            while (stack.size > to) {
                // preDepth is only lowered when a pre is actually popped, so implicit closes and
                // nested pre keep the count in step with the stack.
                if (stack.removeAt(stack.lastIndex).name == "pre") preDepth--
            }
        }
        /** Close the nearest open element of a [names] kind, unless an element
         *  of [boundaries] is reached first. The root is never closed. */
        fun closeInScope(names: Set<String>, boundaries: Set<String>) {
            // The loop stops at index 1, so the root at index 0 is never popped even when no
            // boundary matches.
            for (i in stack.lastIndex downTo 1) {
                val n = stack[i].name
                if (n in names) { pop(i); return }
                if (n in boundaries) return
            }
        }
        fun addText(s: String) {
            if (s.isEmpty()) return
            val parent = stack.last()
            // Inside any open pre, counted by preDepth, text is kept verbatim; elsewhere each
            // whitespace run becomes one space.
            val value = if (preDepth > 0) s else collapseWhitespace(s)
            val last = parent.children.lastOrNull()
            if (last != null && last.isText) {
                last.text += value
                // Two runs joined across a skipped comment or tag can meet as "a " + " b";
                // collapsing again restores single spaces outside pre.
                if (preDepth == 0) last.text = ThemeNoteHtml.collapseSpaces(last.text)
            } else {
                parent.children.add(Node("#text", text = value))
            }
        }
        for (token in tokenize(html)) {
            when (token) {
                is Token.Text -> addText(token.text)
                is Token.Start -> {
                    val name = token.name
                    // A block start closes an open p first, so "<p>a<div>" makes the div a sibling
                    // of the paragraph; a div or blockquote between them stops the search.
                    if (name in closesParagraph) closeInScope(setOf("p"), scopeBoundaries)
                    if (name == "li") closeInScope(setOf("li"), setOf("ul", "ol", "#root"))
                    if (name == "td" || name == "th") closeInScope(setOf("td", "th"), setOf("tr", "table", "#root"))
                    if (name == "tr") closeInScope(setOf("tr"), setOf("table", "#root"))
                    val node = Node(name, token.attributes)
                    stack.last().children.add(node)
                    // A void or self-closing element is attached but never pushed, so later
                    // content can't nest under it.
                    if (name !in voidElements && !token.selfClosing) {
                        stack.add(node)
                        if (name == "pre") preDepth++
                    }
                }
                is Token.End -> {
                    // Close the NEAREST matching open element; a close tag with no
                    // matching opener (e.g. a stray </br>) is ignored outright.
                    val target = stack.indexOfLast { it.name == token.name }
                    // Index 0 is the root, so a close tag with no matching opener gives -1 and a
                    // root match gives 0; both are ignored.
                    if (target > 0) pop(target)
                }
            }
        }
        return root
    }

    sealed interface Token {
        data class Text(val text: String) : Token
        data class Start(val name: String, val attributes: Map<String, String>, val selfClosing: Boolean) : Token
        data class End(val name: String) : Token
    }

    /**
     * A parsed tag: its lowercase tag name, decoded attributes and the index just past the tag.
     */
    class Tag(
        val name: String,
        val isEnd: Boolean,
        val selfClosing: Boolean,
        val attributes: Map<String, String>,
        val end: Int,
    )

    private fun isSpace(c: Char) = c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u000C'


    private fun isNameStart(c: Char) = c in 'a'..'z' || c in 'A'..'Z'

    /**
     * Whether the lowercase ASCII [literal] starts at [at], compared case-insensitively. This avoids
     * allocating a lowercased copy of the (possibly huge) input.
     */
    private fun startsAt(literal: String, s: String, at: Int): Boolean {
        if (at + literal.length > s.length) return false
        for (k in literal.indices) {
            // [literal] must already be lowercase, since only the input character is folded.
            if (s[at + k].lower() != literal[k]) return false
        }
        return true
    }

    fun indexOf(literal: String, s: String, from: Int): Int? {
        var i = from
        while (i < s.length) {
            if (startsAt(literal, s, i)) return i
            i++
        }
        return null
    }

    /**
     * Comments (`<!-- … -->`), markup declarations (`<!DOCTYPE …>`, `<![CDATA[…]]>`) and processing
     * instructions are dropped whole: returns the index just past them, or null if [at] starts none.
     */
    fun markupEnd(s: String, at: Int): Int? {
        if (at + 1 >= s.length || s[at] != '<') return null
        if (startsAt("<!--", s, at)) {
            // An unclosed comment runs to the end of the input; "+3" steps past "-->".
            return indexOf("-->", s, at + 4)?.plus(3) ?: s.length
        }
        // Checking `at + 1` is safe because the first guard ensures at least two characters
        // remain.
        if (s[at + 1] != '!' && s[at + 1] != '?') return null
        // An unterminated declaration swallows the rest, as HTML tokenizers do.
        return indexOf(">", s, at + 2)?.plus(1) ?: s.length
    }

    /**
     * Parse the tag at [at], or null if the `<` is literal text (`a < b`): a tag name must start
     * with an ASCII letter.
     */
    fun tagAt(s: String, at: Int): Tag? {
        val n = s.length
        if (at + 1 >= n || s[at] != '<') return null
        val isEnd = s[at + 1] == '/'
        val nameStart = at + if (isEnd) 2 else 1
        if (nameStart >= n || !isNameStart(s[nameStart])) return null
        var j = nameStart
        val name = StringBuilder()
        while (j < n && !isSpace(s[j]) && s[j] != '>' && s[j] != '/') name.append(s[j++].lower())
        if (isEnd) {
            // End tags are structure only: anything up to the next `>` is skipped unparsed.
            val end = indexOf(">", s, j)?.plus(1) ?: n
            return Tag(name.toString(), true, false, emptyMap(), end)
        }
        val attributes = LinkedHashMap<String, String>()
        var selfClosing = false
        while (j < n && s[j] != '>') {
            when {
                isSpace(s[j]) -> j++
                s[j] == '/' -> { selfClosing = j + 1 < n && s[j + 1] == '>'; j++ }
                else -> {
                    val key = StringBuilder()
                    // A key stops at "/>" so that `<br/>` does not absorb the slash into an
                    // attribute name.
                    while (j < n && !isSpace(s[j]) && s[j] != '=' && s[j] != '>' &&
                        !(s[j] == '/' && j + 1 < n && s[j + 1] == '>')
                    ) key.append(s[j++].lower())
                    while (j < n && isSpace(s[j])) j++
                    val value = StringBuilder()
                    if (j < n && s[j] == '=') {
                        j++
                        while (j < n && isSpace(s[j])) j++
                        if (j < n && (s[j] == '"' || s[j] == '\'')) {
                            val quote = s[j++]
                            while (j < n && s[j] != quote) value.append(s[j++])
                            j++ // closing quote (absent at EOF)
                        } else {
                            // Any `>` ends an unquoted value, even with a `/` behind it.
                            while (j < n && !isSpace(s[j]) && s[j] != '>') value.append(s[j++])
                        }
                    }
                    // First occurrence wins; a nameless `=` and its value are dropped.
                    if (key.isNotEmpty() && key.toString() !in attributes) {
                        attributes[key.toString()] = decodeEntities(value.toString())
                    }
                    // Without this step a bare `=` would never be consumed and the loop would not
                    // advance.
                    if (key.isEmpty()) j++
                }
            }
        }
        // When the `>` is missing, the end is clamped to the input length, so the tag ends the
        // text.
        return Tag(name.toString(), false, selfClosing, attributes, minOf(j + 1, n))
    }

    // MARK: - Tokenizer

    private fun Char.lower(): Char = if (this in 'A'..'Z') this + 32 else this
    private fun Char.isSpaceChar(): Boolean =
        this == ' ' || this == '\t' || this == '\n' || this == '\r' || this == '\u000C'

    fun tokenize(html: String): List<Token> {
        val s = html
        val n = s.length
        val tokens = ArrayList<Token>()
        val text = StringBuilder()

        fun flushText() {
            if (text.isEmpty()) return
            tokens.add(Token.Text(decodeEntities(text.toString())))
            text.setLength(0)
        }
        fun starts(lit: String, at: Int): Boolean {
            if (at + lit.length > n) return false
            var k = 0
            while (k < lit.length) {
                if (s[at + k].lower() != lit[k]) return false
                k++
            }
            return true
        }
        fun find(lit: String, from: Int): Int? {
            var j = from
            while (j < n) {
                if (starts(lit, j)) return j
                j++
            }
            return null
        }

        var i = 0
        while (i < n) {
            val c = s[i]
            // A lone "<" at the very end of the input is kept as text instead of being read as a
            // tag.
            if (c != '<' || i + 1 >= n) { text.append(c); i++; continue }

            if (starts("<!--", i)) {
                flushText()
                val end = find("-->", i + 4)
                // An unterminated comment swallows the rest of the input.
                i = if (end != null) end + 3 else n
                continue
            }

            val next = s[i + 1]
            if (next == '!' || next == '?') {
                flushText()
                val end = find(">", i + 2)
                i = if (end != null) end + 1 else n
                continue
            }

            // A close tag must begin with a letter, so "</ p>" and "</3" fall through and are kept
            // as text.
            if (next == '/' && i + 2 < n && s[i + 2].isTagStart) {
                flushText()
                var j = i + 2
                val name = StringBuilder()
                // The name stops at whitespace, ">" or "/"; everything up to the next ">" is
                // discarded.
                while (j < n && !s[j].isSpaceChar() && s[j] != '>' && s[j] != '/') { name.append(s[j].lower()); j++ }
                val end = find(">", j)
                i = if (end != null) end + 1 else n
                tokens.add(Token.End(name.toString()))
                continue
            }

            if (next.isTagStart) {
                flushText()
                var j = i + 1
                val tag = StringBuilder()
                while (j < n && !s[j].isSpaceChar() && s[j] != '>' && s[j] != '/') { tag.append(s[j].lower()); j++ }
                val attrs = linkedMapOf<String, String>()
                var selfClosing = false
                while (j < n && s[j] != '>') {
                    val ch = s[j]
                    if (ch.isSpaceChar()) { j++; continue }
                    if (ch == '/') {
                        // Only a "/" directly before ">" marks self-closing; any other stray slash
                        // is skipped.
                        if (j + 1 < n && s[j + 1] == '>') selfClosing = true
                        j++
                        continue
                    }
                    val key = StringBuilder()
                    while (j < n && !s[j].isSpaceChar() && s[j] != '=' && s[j] != '>' &&
                        !(s[j] == '/' && j + 1 < n && s[j + 1] == '>')) { key.append(s[j].lower()); j++ }
                    while (j < n && s[j].isSpaceChar()) j++
                    val value = StringBuilder()
                    if (j < n && s[j] == '=') {
                        j++
                        while (j < n && s[j].isSpaceChar()) j++
                        if (j < n && (s[j] == '"' || s[j] == '\'')) {
                            val quote = s[j]; j++
                            while (j < n && s[j] != quote) { value.append(s[j]); j++ }
                            // This steps past the closing quote; if the quote is never closed, j
                            // runs past the end and the outer loop stops.
                            j++
                        } else {
                            while (j < n && !s[j].isSpaceChar() && s[j] != '>') { value.append(s[j]); j++ }
                        }
                    }
                    val k = key.toString()
                    // Only the first occurrence of an attribute is kept, so in `a x=1 x=2` x is
                    // "1".
                    if (k.isNotEmpty() && k !in attrs) attrs[k] = decodeEntities(value.toString())
                    // A character that can't start a name, such as "=", would otherwise loop
                    // forever.
                    if (k.isEmpty()) j++  // guard: always advance past a nameless attribute
                }
                // minOf keeps i within the string when the ">" is missing and j has run past the
                // end.
                i = minOf(j + 1, n)
                val tagName = tag.toString()
                tokens.add(Token.Start(tagName, attrs, selfClosing))
                // script/style content is skipped up to its close tag.
                if (tagName == "script" || tagName == "style") {
                    // The close tag is found case-insensitively and left for the next pass, which
                    // emits it as an End token.
                    val end = find("</$tagName", i)
                    i = end ?: n
                }
                continue
            }

            text.append(c)
            i++
        }
        flushText()
        return tokens
    }

    private val Char.isTagStart: Boolean
        get() = (this in 'a'..'z') || (this in 'A'..'Z')

    // MARK: - Entities

    private val namedEntities = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "nbsp" to "\u00A0", "ndash" to "\u2013", "mdash" to "\u2014",
        "hellip" to "\u2026", "lsquo" to "\u2018", "rsquo" to "\u2019",
        "ldquo" to "\u201C", "rdquo" to "\u201D", "laquo" to "\u00AB",
        "raquo" to "\u00BB", "copy" to "\u00A9", "reg" to "\u00AE",
        "trade" to "\u2122", "deg" to "\u00B0", "middot" to "\u00B7",
        "bull" to "\u2022", "times" to "\u00D7", "divide" to "\u00F7",
        "plusmn" to "\u00B1", "minus" to "\u2212",
        "le" to "\u2264", "ge" to "\u2265", "ne" to "\u2260",
        "thinsp" to "\u2009", "ensp" to "\u2002", "emsp" to "\u2003",
        "zwj" to "\u200D", "zwnj" to "\u200C", "shy" to "\u00AD",
        "euro" to "\u20AC", "pound" to "\u00A3", "yen" to "\u00A5",
        "cent" to "\u00A2", "sect" to "\u00A7", "para" to "\u00B6",
        "prime" to "\u2032", "Prime" to "\u2033",
        "alpha" to "\u03B1", "beta" to "\u03B2", "gamma" to "\u03B3",
        "delta" to "\u03B4", "mu" to "\u03BC", "pi" to "\u03C0",
        "sigma" to "\u03C3", "lambda" to "\u03BB", "micro" to "\u00B5",
        "sup2" to "\u00B2", "sup3" to "\u00B3", "frac12" to "\u00BD",
    )

    /**
     * Decode HTML character references: a `&…;` slice terminates at the first
     * `;` within the 33 code points after the `&`. Unresolved references are
     * left as literal text.
     *
     * Works on the CODEPOINT array (not UTF-16-unit index) so a
     * non-BMP character ahead of a reference can't misalign it.
     */
    fun decodeEntities(s: String): String {
        if ('&' !in s) return s
        // Indexing by code point keeps the 33-point window and the substring bounds on whole
        // characters; a UTF-16 index would count a surrogate pair as two.
        val chars = s.codePoints().toArray()
        val out = StringBuilder(s.length)
        var i = 0
        while (i < chars.size) {
            if (chars[i] != '&'.code) { out.appendCodePoint(chars[i]); i++; continue }
            // The search window covers the 33 code points after the ampersand, so "&" followed by
            // 40 letters and then ";" is kept as literal text.
            val end = minOf(chars.size, i + 1 + 33)
            var semi = -1
            var j = i + 1
            while (j < end) {
                if (chars[j] == ';'.code) { semi = j; break }
                j++
            }
            // With no semicolon in the window only the ampersand is emitted, and scanning resumes
            // on the next code point, so a later "&amp;" in the same run still decodes.
            if (semi < 0) { out.appendCodePoint(chars[i]); i++; continue }
            // This takes the text between the ampersand and the semicolon, exclusive of both;
            // "&#x41;" gives "#x41".
            val entity = String(chars, i + 1, semi - i - 1)
            val replacement = when {
                // The lower or upper "x" selects hex, so "&#x41;" and "&#X41;" both give "A"; a
                // plain "#" prefix is decimal.
                entity.startsWith("#x") || entity.startsWith("#X") -> decodeEntityScalar(entity.substring(2), 16)
                entity.startsWith("#") -> decodeEntityScalar(entity.substring(1), 10)
                else -> namedEntities[entity]
            }
            if (replacement != null) {
                out.append(replacement)
                i = semi + 1
            } else {
                // An unknown name or bad number keeps the ampersand and rescans from the next code
                // point, so "&bogus&amp;" yields "&bogus&".
                out.appendCodePoint(chars[i])
                i++
            }
        }
        return out.toString()
    }

    /**
     * Decode a numeric character reference's digits to its character. An
     * optional leading `+` is skipped; a leading `-` is only accepted for a
     * zero value. The rest must be a strict digit sequence whose value is at
     * most 0x10FFFF and not a surrogate; anything else = null, leaving the
     * reference as literal text.
     *
     * Digits accumulate in BigInteger, so an arbitrarily long reference
     * (`&#99999…;`) cannot overflow; it fails the range checks and ends up null.
     */
    private fun decodeEntityScalar(digits: String, radix: Int): String? {
        var body = digits
        var negative = false
        if (body.startsWith("+")) body = body.substring(1)
        else if (body.startsWith("-")) { body = body.substring(1); negative = true }
        val digitOk: (Char) -> Boolean = if (radix == 16) {
            { c -> c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F' }
        } else {
            { c -> c in '0'..'9' }
        }
        if (body.isEmpty() || !body.all(digitOk)) return null
        val value = body.toBigInteger(radix)
        // A minus sign is accepted only on a zero value, so "&#-0;" decodes to U+0000 and "&#-5;"
        // stays literal.
        if (negative && value.signum() != 0) return null  // "-0" still parses; any other negative is invalid
        // Anything wider than 32 bits is rejected before toLong, so the conversion below can't
        // truncate a huge value into range.
        if (value.bitLength() > 32) return null           // far beyond 0x10FFFF
        val code = value.toLong()                         // fits in 32 bits here
        // Lone surrogates and code points above 0x10FFFF are rejected, so "&#xD800;" stays literal
        // instead of producing an unpaired surrogate.
        if (code in 0xD800..0xDFFF || code > 0x10FFFF) return null
        return String(Character.toChars(code.toInt()))
    }
}

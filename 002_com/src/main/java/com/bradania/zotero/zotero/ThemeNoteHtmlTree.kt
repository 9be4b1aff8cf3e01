package com.bradania.zotero.zotero

/**
 * The lenient tree parser underneath [ThemeNoteHtml]. It tokenizes note fragments best effort,
 * auto-closes unclosed tags so one imperfect note cannot destroy the rest, and exposes just a
 * small query surface. Text nodes keep their DOM parent, so whitespace collapses around the actual
 * children rather than around the top-level block text only.
 */
object ThemeNoteHtmlTree {

    /** WHATWG void elements — no children, no closing tag. */
    private val voidElements = setOf(
        "area", "base", "br", "col", "embed", "hr", "img", "input",
        "link", "meta", "param", "source", "track", "wbr",
    )

    /** Elements HTML parsing auto-closes an open `<p>` for (`p` itself included: `<p>a<p>b`). */
    private val closesParagraph = setOf(
        "address", "article", "aside", "blockquote", "details", "div", "dl", "fieldset", "figcaption",
        "figure", "footer", "form", "h1", "h2", "h3", "h4", "h5", "h6", "header", "hr", "main", "nav",
        "ol", "p", "pre", "section", "table", "ul",
    )

    /**
     * Scope-boundary elements: auto-closing a `<p>` walks up the stack of open elements but stops
     * at the nearest of these.
     */
    private val scopeBoundaries = setOf(
        "#root", "html", "body", "blockquote", "div", "li", "td", "th", "table", "ul", "ol",
        "section", "article",
    )

    class Node(val name: String, val attributes: Map<String, String> = emptyMap(), var text: String = "") {
        val children = ArrayList<Node>()
        val isText: Boolean get() = name == "#text"

        /** Text content including descendants; `<br>` counts as a line break. */
        val rawText: String
            get() = when {
                isText -> text
                // Reading `br` as "\n" lets rawText keep line breaks even though whitespace in
                // text nodes was collapsed.
                name == "br" -> "\n"
                else -> buildString { children.forEach { append(it.rawText) } }
            }
    }

    fun parse(html: String): Node {
        val root = Node("#root")
        val stack = ArrayList<Node>().apply { add(root) }
        var preDepth = 0

        fun addText(raw: String) {
            if (raw.isEmpty()) return
            val parent = stack.last()
            // Inside `<pre>` whitespace is content and is kept as-is; everywhere else runs collapse,
            // so adjacent text nodes are normalized again after merging.
            val text = if (preDepth > 0) raw else collapseWhitespace(raw)
            val last = parent.children.lastOrNull()
            if (last?.isText == true) {
                last.text += text
                // Merging can join a trailing space to a leading space, as in "a " + " b", so the
                // joined text is collapsed again.
                if (preDepth == 0) last.text = ThemeNoteHtml.collapseSpaces(last.text)
            } else {
                parent.children.add(Node("#text", text = text))
            }
        }

        /** Pop the element at index [toIndex] and all scopes above it (everything deeper is implicitly closed). */
        fun pop(toIndex: Int) {
            while (stack.size > toIndex) {
                // preDepth tracks the number of open `pre` elements, so implicit closes must also
                // decrement it, or whitespace would stay preserved.
                if (stack.removeAt(stack.lastIndex).name == "pre") preDepth--
            }
        }

        /**
         * Close the innermost open element named one of [names], searching no deeper than the nearest
         * [boundaries] element. Any elements opened above the match are closed along with it.
         */
        fun closeInScope(names: Set<String>, boundaries: Set<String>) {
            for (i in stack.indices.reversed()) {
                // The root stays open in every case, so a stray closer or auto-close can never
                // empty the stack.
                if (i == 0) return // the fragment root is always open
                when (stack[i].name) {
                    in names -> { pop(i); return }
                    in boundaries -> return
                }
            }
        }

        for (token in tokenize(html)) when (token) {
            is Token.Text -> addText(token.text)
            is Token.Start -> {
                // `<p>a<div>` closes the `p` before the `div` opens, but a `p` inside a `div` or
                // `li` is protected by the scope boundary.
                if (token.name in closesParagraph) closeInScope(setOf("p"), scopeBoundaries)
                // A new `li` closes only a sibling `li` in the same list; a nested `ul` or `ol`
                // stops the search.
                if (token.name == "li") closeInScope(setOf("li"), setOf("ul", "ol", "#root"))
                if (token.name == "td" || token.name == "th") {
                    closeInScope(setOf("td", "th"), setOf("tr", "table", "#root"))
                }
                if (token.name == "tr") closeInScope(setOf("tr"), setOf("table", "#root"))
                val node = Node(token.name, token.attributes)
                stack.last().children.add(node)
                // Void and self-closing elements are attached to their parent but never pushed, so
                // later content stays beside them.
                if (token.name !in voidElements && !token.selfClosing) {
                    stack.add(node)
                    if (token.name == "pre") preDepth++
                }
            }
            is Token.End -> {
                // Auto-close everything above a matching opener; an orphan closer pops nothing.
                val match = stack.indexOfLast { it.name == token.name }
                // A match of 0 or -1 means the closer names no open element, or only the root, so
                // nothing is popped.
                if (match > 0) pop(match)
            }
        }
        return root
    }

    /** Collapses each run of whitespace (no-break space included) into a single space. */
    private fun collapseWhitespace(s: String): String {
        val out = StringBuilder(s.length)
        var space = false
        for (c in s) {
            when (c) {
                '\t', '\n', '\u000C', '\r', ' ', '\u00A0' -> {
                    if (!space) out.append(' ')
                    space = true
                }
                else -> {
                    out.append(c)
                    space = false
                }
            }
        }
        return out.toString()
    }

    sealed interface Token {
        data class Start(val name: String, val attributes: Map<String, String>, val selfClosing: Boolean) : Token
        data class End(val name: String) : Token
        data class Text(val text: String) : Token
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

    /** ASCII-only lowercasing: HTML names and entity tokens never need locale-dependent case folding. */
    private fun lower(c: Char) = if (c in 'A'..'Z') c + 32 else c

    private fun isNameStart(c: Char) = c in 'a'..'z' || c in 'A'..'Z'

    /**
     * Whether the lowercase ASCII [literal] starts at [at], compared case-insensitively. This avoids
     * allocating a lowercased copy of the (possibly huge) input.
     */
    private fun startsAt(literal: String, s: String, at: Int): Boolean {
        if (at + literal.length > s.length) return false
        for (k in literal.indices) {
            // [literal] must already be lowercase, since only the input character is folded.
            if (lower(s[at + k]) != literal[k]) return false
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
        while (j < n && !isSpace(s[j]) && s[j] != '>' && s[j] != '/') name.append(lower(s[j++]))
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
                    ) key.append(lower(s[j++]))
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

    fun tokenize(html: String): List<Token> {
        // Name matching uses startsAt and lower per character, so the input is never copied.
        val s = html // caller owns this; the parser allocates no lowercased twin of the input
        val n = s.length
        val tokens = mutableListOf<Token>()

        fun decodeTextRun(raw: String) {
            if (raw.isNotEmpty()) tokens.add(Token.Text(decodeEntities(raw)))
        }

        val pending = StringBuilder()
        var i = 0
        while (i < n) {
            if (s[i] != '<') { pending.append(s[i]); i++; continue }
            val declarationEnd = markupEnd(s, i)
            // The text before a comment is flushed first, so "a<!--x-->b" yields two text runs;
            // addText merges them back into one node.
            if (declarationEnd != null) { decodeTextRun(pending.toString()); pending.setLength(0); i = declarationEnd; continue }
            val tag = tagAt(s, i)
            // A `<` that starts no tag stays in the pending run and is decoded with the
            // surrounding text.
            if (tag == null) { pending.append(s[i]); i++; continue }
            decodeTextRun(pending.toString())
            pending.setLength(0)
            i = tag.end
            if (tag.isEnd) { tokens.add(Token.End(tag.name)); continue }
            tokens.add(Token.Start(tag.name, tag.attributes, tag.selfClosing))
            // Raw-text elements: their content is skipped up to a real closing tag, or to the end of
            // the input when there is none.
            if (tag.name == "script" || tag.name == "style") {
                // The skipped content never becomes a text token. Parsing resumes at `</script`,
                // which then closes the element as a normal end tag.
                i = indexOf("</${tag.name}", s, i) ?: n
            }
        }
        decodeTextRun(pending.toString())
        return tokens
    }

    /**
     * Decodes `;`-terminated references: the names in [namedEntities] and decimal or hexadecimal
     * numeric references. Unknown names and invalid references stay literal.
     */
    fun decodeEntities(s: String): String {
        if ('&' !in s) return s
        // Working on code points keeps a surrogate pair whole when an unmatched `&` or other text
        // is copied through.
        val text = s.codePoints().toArray()
        val out = StringBuilder(s.length)
        var i = 0
        while (i < text.size) {
            // A reference ends at the first `;` among the 33 code points after the `&`.
            var semicolon = -1
            if (text[i] == '&'.code) {
                // The scan is bounded at 33 code points after `&`, so a stray `&` in long prose
                // costs constant work and never pairs with a distant `;`.
                val end = minOf(text.size, i + 1 + 33)
                for (k in i + 1 until end) {
                    if (text[k] == ';'.code) {
                        semicolon = k
                        break
                    }
                }
            }
            if (semicolon < 0) { out.appendCodePoint(text[i]); i++; continue }
            val item = String(text, i + 1, semicolon - i - 1)
            val replacement = when {
                item.startsWith("#x") || item.startsWith("#X") -> radixScalar(item.substring(2), radix = 16)
                item.startsWith("#") -> radixScalar(item.substring(1), radix = 10)
                else -> namedEntities[item]
            }
            if (replacement != null) {
                out.append(replacement)
                i = semicolon + 1
            } else {
                // Only the `&` is emitted and scanning resumes right after it, so "&&amp;" still
                // decodes its second reference.
                out.appendCodePoint(text[i]) // unknown or invalid items stay literal
                i++
            }
        }
        return out.toString()
    }

    private val namedEntities = mapOf(
        // XML built-ins and whitespace/punctuation commonly seen in prose
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "nbsp" to "\u00A0", "ndash" to "\u2013", "mdash" to "\u2014", "hellip" to "\u2026",
        "lsquo" to "\u2018", "rsquo" to "\u2019", "ldquo" to "\u201C", "rdquo" to "\u201D",
        "laquo" to "\u00AB", "raquo" to "\u00BB",
        // Marks and symbols
        "copy" to "\u00A9", "reg" to "\u00AE", "trade" to "\u2122", "deg" to "\u00B0", "middot" to "\u00B7",
        "bull" to "\u2022", "times" to "\u00D7", "divide" to "\u00F7", "plusmn" to "\u00B1",
        "minus" to "\u2212", "le" to "\u2264", "ge" to "\u2265", "ne" to "\u2260", "thinsp" to "\u2009",
        "ensp" to "\u2002", "emsp" to "\u2003", "zwj" to "\u200D", "zwnj" to "\u200C", "shy" to "\u00AD",
        "euro" to "\u20AC", "pound" to "\u00A3", "yen" to "\u00A5", "cent" to "\u00A2", "sect" to "\u00A7",
        "para" to "\u00B6", "prime" to "\u2032", "Prime" to "\u2033",
        // Greek letters and other symbols
        "alpha" to "\u03B1", "beta" to "\u03B2", "gamma" to "\u03B3", "delta" to "\u03B4", "mu" to "\u03BC",
        "pi" to "\u03C0", "sigma" to "\u03C3", "lambda" to "\u03BB", "micro" to "\u00B5",
        "sup2" to "\u00B2", "sup3" to "\u00B3", "frac12" to "\u00BD",
    )

    private fun radixScalar(digits: String, radix: Int): String? {
        // An optional leading sign is accepted, but only a zero value may carry `-`. The magnitude
        // must consist of ASCII digits of the radix, fit in 32 bits, and be a valid non-surrogate
        // code point.
        var body = digits
        var negative = false
        when {
            body.startsWith("+") -> body = body.substring(1)
            body.startsWith("-") -> { body = body.substring(1); negative = true }
        }
        if (body.isEmpty()) return null
        // BigInteger parsing would accept non-ASCII digits and another sign, so the digits are
        // checked by hand; "#x+-1" fails here.
        if (!body.all {
                if (radix == 16) it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' else it in '0'..'9'
            }
        ) return null
        val value = body.toBigInteger(radix)
        // "&#-0;" decodes to U+0000, but "&#-5;" stays literal because a nonzero value cannot be
        // negative.
        if (negative && value.signum() != 0) return null
        // A 32-bit cap before toLong keeps huge digit strings from overflowing; "#x110000" passes
        // this check and is then rejected below.
        if (value.bitLength() > 32) return null
        val code = value.toLong()
        // Rejects surrogate halves and anything past U+10FFFF, so Character.toChars never sees an
        // invalid code point; "#xD800" therefore stays literal text.
        if (code in 0xD800L..0xDFFFL || code > 0x10FFFFL) return null
        return String(Character.toChars(code.toInt()))
    }
}

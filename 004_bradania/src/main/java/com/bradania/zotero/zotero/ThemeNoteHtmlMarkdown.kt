/*
 * Turns one line of inline markdown into note HTML. inline walks the line one character at a time
 * and dispatches on backslash escapes, backtick runs, double and single stars, brackets and angle
 * brackets. emphasisEnd and link find the closing markers, and bold, italic and link labels are
 * passed back into inline so they can nest. Every literal character goes through escape, so the
 * only markup in the result is the tags generated here. encodeURIComponent is a separate
 * percent-encoder for URL parts.
 */
package com.bradania.zotero.zotero

/**
 * The way back from [ThemeNoteHtml]'s markdown to note HTML: inline markdown (code spans,
 * `**bold**`, `*italic*`, links and autolinks) as HTML, with everything else escaped.
 */
object ThemeNoteHtmlMarkdown {

    private val autolink = Regex("""<([A-Za-z][A-Za-z0-9+.-]{1,31}:[^\s<>]+)>""")

    /** Escapes the characters that are markup in HTML text and attribute values. */
    fun escape(s: String): String = buildString(s.length) {
        // Single quotes pass through unchanged; the attributes built in inline are always wrapped
        // in double quotes, which are escaped.
        for (c in s) {
            when (c) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                else -> append(c)
            }
        }
    }

    /** One line of inline markdown as HTML. Unmatched markers stay as literal text. */
    fun inline(markdown: String): String {
        val s = markdown
        val out = StringBuilder(s.length + 16)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                // A backslash escapes the next punctuation character.
                c == '\\' && i + 1 < s.length && !s[i + 1].isLetterOrDigit() && !s[i + 1].isWhitespace() -> {
                    out.append(escape(s[i + 1].toString()))
                    i += 2
                }
                c == '`' -> {
                    // The closer must be a run of the same length. For "``a`b``" the run is 2, and
                    // the content becomes "a`b".
                    val run = s.drop(i).takeWhile { it == '`' }.length
                    val fence = "`".repeat(run)
                    val close = s.indexOf(fence, i + run)
                    // With no closer, the whole run is emitted and skipped, so a later backtick
                    // cannot pair with part of it.
                    if (close < 0) {
                        out.append(fence)
                    } else {
                        var content = s.substring(i + run, close)
                        // One padding space on both sides is dropped, as ThemeNoteHtml adds it.
                        if (content.length >= 2 && content.startsWith(" ") && content.endsWith(" ")) {
                            content = content.substring(1, content.length - 1)
                        }
                        out.append("<code>").append(escape(content)).append("</code>")
                        // Moving i to the closer and then adding run steps past the closing fence.
                        i = close
                    }
                    i += run
                }
                // The double star is tested before the single one, so "**" opens strong text
                // rather than two italics.
                s.startsWith("**", i) -> {
                    val close = emphasisEnd(s, i + 2, "**")
                    if (close < 0) {
                        out.append("**")
                        i += 2
                    } else {
                        // The inner text goes back through inline, so italic text or links inside
                        // bold are converted too.
                        out.append("<strong>").append(inline(s.substring(i + 2, close))).append("</strong>")
                        i = close + 2
                    }
                }
                c == '*' -> {
                    val close = emphasisEnd(s, i + 1, "*")
                    if (close < 0) {
                        out.append('*')
                        i++
                    } else {
                        out.append("<em>").append(inline(s.substring(i + 1, close))).append("</em>")
                        i = close + 1
                    }
                }
                c == '[' -> {
                    val link = link(s, i)
                    if (link == null) {
                        out.append('[')
                        i++
                    } else {
                        val (label, href, end) = link
                        out.append("<a href=\"").append(escape(href)).append("\">")
                            .append(inline(label)).append("</a>")
                        i = end
                    }
                }
                c == '<' -> {
                    // matchAt only matches at i; a '<' that starts no autolink is escaped as
                    // "&lt;".
                    val match = autolink.matchAt(s, i)
                    if (match == null) {
                        out.append("&lt;")
                        i++
                    } else {
                        val href = match.groupValues[1]
                        out.append("<a href=\"").append(escape(href)).append("\">")
                            .append(escape(href)).append("</a>")
                        // Processing resumes just after the closing '>'.
                        i = match.range.last + 1
                    }
                }
                else -> {
                    out.append(escape(c.toString()))
                    i++
                }
            }
        }
        return out.toString()
    }

    /**
     * Where the emphasis opened before [from] closes with [marker], or -1. Emphasis neither starts
     * nor ends with a space.
     */
    private fun emphasisEnd(s: String, from: Int, marker: String): Int {
        // An opener at the end of the line or before a space is not emphasis, so "* a*" stays
        // literal.
        if (from >= s.length || s[from].isWhitespace()) return -1
        // The search starts one past [from], so the content has at least one character. For
        // "**a**", from is 2, and the search finds the closer at 3.
        var at = s.indexOf(marker, from + 1)
        while (at >= 0) {
            // A single star that is part of a double one does not close italic text.
            val partOfDouble = marker == "*" && (s.startsWith("**", at) || (at > 0 && s[at - 1] == '*'))
            // at is at least from + 1, so s[at - 1] is always in range.
            if (!s[at - 1].isWhitespace() && !partOfDouble) return at
            at = s.indexOf(marker, at + marker.length)
        }
        return -1
    }

    /** `[label](href)` starting at [start]: label, href and the end index. */
    private fun link(s: String, start: Int): Triple<String, String, Int>? {
        // depth counts nested brackets, so "[a [b] c](u)" gives the label "a [b] c"; the loop
        // stops when depth falls back to 0.
        var depth = 0
        var i = start
        while (i < s.length) {
            when (s[i]) {
                '[' -> depth++
                ']' -> if (--depth == 0) break
            }
            i++
        }
        // The closing bracket must be followed directly by '('; "[x] (u)" is not a link.
        if (i >= s.length || i + 1 >= s.length || s[i + 1] != '(') return null
        // The href runs to the first ')' after '('. For "[x](a(b))" this gives href "a(b", and the
        // last ')' is left as text.
        val close = s.indexOf(')', i + 2)
        if (close < 0) return null
        val href = s.substring(i + 2, close).trim()
        // A blank href after trimming means no link, and the '[' is emitted as text.
        if (href.isEmpty()) return null
        // The returned end is the index just past ')', where inline resumes.
        return Triple(s.substring(start + 1, i), href, close + 1)
    }

    /**
     * Percent-encodes [value] as JavaScript's encodeURIComponent does: UTF-8 bytes, with letters,
     * digits and `-_.!~*'()` left as they are.
     */
    fun encodeURIComponent(value: String): String = buildString {
        // Masking with 0xff turns signed bytes into 0..255. A non-ASCII character becomes one
        // escape per UTF-8 byte, so "é" gives "%C3%A9".
        for (b in value.toByteArray(Charsets.UTF_8)) {
            val c = b.toInt() and 0xff
            // The c < 0x80 check limits isLetterOrDigit to ASCII letters and digits.
            if (c < 0x80 && (c.toChar().isLetterOrDigit() || c.toChar() in "-_.!~*'()")) {
                append(c.toChar())
            } else {
                append('%').append("%02X".format(c))
            }
        }
    }
}

package com.bradania.zotero.cite.styles

import androidx.compose.runtime.internal.StabilityInferred
import com.bradania.mendeley.cite.styles.StyledText
import kotlin.math.max

/**
 * A minimal HTML → [StyledText] parser.
 *
 * Handles the small dialect citeproc-js emits: `<i>`/`<em>`, `<b>`/`<strong>`,
 * `<sup>`, `<br>`, styled `<span>`s, `<div class="csl-entry">` blocks and
 * `&…;` entities. Other tags are dropped.
 */
@StabilityInferred(parameters = 1)
object CiteHTML {

    // ─────────────────────────────────────────────────────────────────────
    // Public API
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Parse the output of a `renderBibliography` call (several `csl-entry`
     * divs), one [StyledText] per entry. Without any `csl-entry` div the whole
     * input is parsed as a single entry.
     */
    fun entries(html: String): List<StyledText> {
        val blocks = entryBlocks(html)
        if (blocks.isEmpty()) {
            // Without csl-entry divs, the csl-left-margin div is not removed and the whole input
            // is parsed as it stands.
            val whole = parse(html)
            // Input that parses to empty text yields no entries at all, rather than one empty
            // entry.
            return if (whole.isEmpty()) emptyList() else listOf(whole)
        }
        return blocks.map { entry(it) }
    }

    /**
     * Parse a single entry body. The first `csl-left-margin` div is removed
     * before parsing and the result is trimmed.
     */
    fun entry(html: String): StyledText =
        trimmed(parse(leftMargin.find(html)?.let { html.removeRange(it.range) } ?: html))

    /**
     * First entry only, or empty text if there is none.
     */
    fun firstEntry(html: String): StyledText = entries(html).firstOrNull() ?: StyledText()

    /**
     * Decode the HTML dialect citeproc-js emits into [StyledText] runs.
     */
    fun parse(html: String): StyledText {
        // Returned builder — accumulates finished runs as we walk.
        var out = StyledText()

        // Nesting depth per style; several tags can raise the same counter.
        var italicDepth = 0
        var boldDepth = 0
        var supDepth = 0
        var skipDepth = 0      // inside `class="z3988"` spans, whose text is dropped
        val spanStack = ArrayList<Span>()

        val buffer = StringBuilder()

        fun flush() {
            if (buffer.isEmpty()) return
            if (skipDepth == 0) {
                // Entities are decoded only after tag scanning, so "&lt;i&gt;" becomes literal
                // "<i>" text and never toggles italics.
                out += StyledText(decodeEntities(buffer.toString()), italicDepth > 0, boldDepth > 0, supDepth > 0)
            }
            buffer.setLength(0)
        }

        var i = 0
        while (i < html.length) {
            val c = html[i]
            if (c != '<') { buffer.append(c); i++; continue }

            val gt = html.indexOf('>', i)
            // A '<' with no later '>' is kept as literal text rather than starting a tag.
            if (gt < 0) { buffer.append(c); i++; continue }
            // Text gathered so far is written out before this tag changes any depth, so it keeps
            // the style that applied while it was read.
            flush()

            val tag = html.substring(i + 1, gt)
            // Tag name: first non-empty piece when split on spaces and slashes.
            val lower = tag.lowercase()
            val name = lower.split(' ', '/').firstOrNull { it.isNotEmpty() } ?: ""
            // For "<br/>", splitting on '/' still yields the name "br".
            val isClosing = lower.startsWith("/")
            // For closing tags, everything after the slash is the name.
            val closingName = if (isClosing) lower.substring(1).trim() else name

            when (closingName) {
                "i", "em" -> italicDepth += if (isClosing) -1 else 1
                "b", "strong" -> boldDepth += if (isClosing) -1 else 1
                "sup" -> supDepth += if (isClosing) -1 else 1
                "br" -> buffer.append(' ')
                "span" -> {
                    if (isClosing) {
                        // A closing span undoes exactly the flags its matching opening span
                        // raised, so nested spans with different styles unwind correctly.
                        spanStack.removeLastOrNull()?.let {
                            if (it.italic) italicDepth--
                            if (it.bold) boldDepth--
                            if (it.sup) supDepth--
                            if (it.skip) skipDepth--
                        }
                    } else {
                        // Spaces are removed so that "font-style: italic" and "font-style:italic"
                        // both match.
                        val lowerNoSpaces = lower.replace(" ", "")
                        val span = Span(
                            italic = lowerNoSpaces.contains("font-style:italic"),
                            bold = lowerNoSpaces.contains("font-weight:bold"),
                            sup = lowerNoSpaces.contains("vertical-align:sup"),
                            skip = lowerNoSpaces.contains("class=\"z3988\""),
                        )
                        if (span.italic) italicDepth++
                        if (span.bold) boldDepth++
                        if (span.sup) supDepth++
                        if (span.skip) skipDepth++
                        spanStack.add(span)
                    }
                }
                // Unknown tags are ignored.
            }
            // Clamping at zero means a stray closing tag such as "</b>" without a matching "<b>"
            // cannot cancel a later opening tag.
            italicDepth = max(italicDepth, 0)
            boldDepth = max(boldDepth, 0)
            supDepth = max(supDepth, 0)
            skipDepth = max(skipDepth, 0)
            i = gt + 1
        }
        flush()
        return collapseWhitespace(out)
    }

    // ─────────────────────────────────────────────────────────────────────
    // internals
    // ─────────────────────────────────────────────────────────────────────

    private class Span(
        val italic: Boolean,
        val bold: Boolean,
        val sup: Boolean,
        val skip: Boolean,
    )

    // The `csl-left-margin` div removed from each entry.
    private val leftMargin = Regex("<div[^>]*class=\"csl-left-margin\"[^>]*>.*?</div>")

    // Opening `<div class="csl-entry">` tag.
    private val entryOpen = Regex("<div[^>]*class=\"csl-entry\"[^>]*>")
    private val divTag = Regex("</?div\\b[^>]*>")

    // Each csl-entry div's inner body, divs nested inside one entry preserved.
    private fun entryBlocks(html: String): List<String> {
        val blocks = mutableListOf<String>()
        var from = 0
        while (true) {
            val open = entryOpen.find(html, from) ?: break
            var depth = 1
            var pos = open.range.last + 1
            var closeStart = -1
            while (depth > 0) {
                // If an entry div is never closed, the loop stops with depth still above zero.
                val tag = divTag.find(html, pos) ?: break
                if (tag.value.startsWith("</")) depth-- else depth++
                pos = tag.range.last + 1
                if (depth == 0) closeStart = tag.range.first
            }
            // An unclosed entry ends the scan, and any entries after it are not returned.
            if (closeStart < 0) break
            blocks += html.substring(open.range.last + 1, closeStart)
            // Scanning resumes after the entry's closing div, so divs nested inside it are not
            // read as new entries.
            from = pos
        }
        return blocks
    }

    fun decodeEntities(s: String): String {
        if ('&' !in s) return s
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            if (s[i] == '&') {
                // Entities are looked for within the next 12 characters only.
                val head = s.substring(i, minOf(s.length, i + 12))
                val semi = head.indexOf(';')
                if (semi >= 0) {
                    val replacement = decode(head.substring(1, semi))
                    if (replacement != null) {
                        sb.append(replacement)
                        i += semi + 1
                        continue
                    }
                }
            }
            sb.append(s[i])
            i++
        }
        return sb.toString()
    }

    private fun decode(entity: String): String? {
        when (entity) {
            "amp" -> return "&"
            "lt" -> return "<"
            "gt" -> return ">"
            "quot" -> return "\""
            "apos" -> return "'"
            "nbsp" -> return "\u00a0"
            "lsquo" -> return "\u2018"
            "rsquo" -> return "\u2019"
            "ldquo" -> return "\u201c"
            "rdquo" -> return "\u201d"
            "ndash" -> return "\u2013"
            "mdash" -> return "\u2014"
            "hellip" -> return "\u2026"
        }
        val code = when {
            entity.startsWith("#x") || entity.startsWith("#X") ->
                entity.substring(2).toLongOrNull(16)
            // For example, "#8217" gives 0x2019 (’); a non-numeric body returns null and the text
            // is kept as written.
            entity.startsWith("#") -> entity.substring(1).toLongOrNull()
            else -> null
        } ?: return null
        // Values above 0x10FFFF would make Character.toChars throw, and lone surrogates are not
        // valid code points, so both are left as literal text.
        if (code in 0L..0x10FFFFL && code !in 0xD800L..0xDFFFL) {
            return String(Character.toChars(code.toInt()))
        }
        return null
    }

    private fun collapseWhitespace(text: StyledText): StyledText {
        // Collapse runs of whitespace to a single space and trim the ends.
        val out = ArrayList<StyledText.Run>()
        // Starting as true drops leading whitespace; the flag carries across runs, so whitespace
        // at a run boundary becomes one space, not two.
        var lastWasSpace = true
        text.runs.forEach { r ->
            val sb = StringBuilder()
            r.text.forEach { c ->
                when (c) {
                    ' ', '\t', '\n', '\r' -> {
                        if (!lastWasSpace) sb.append(' ')
                        lastWasSpace = true
                    }
                    else -> { sb.append(c); lastWasSpace = false }
                }
            }
            out += r.copy(text = sb.toString())
        }
        return trimmed(StyledText(out))
    }

    private fun trimmed(text: StyledText): StyledText {
        val runs = text.runs.toMutableList()
        // A run made only of spaces is removed, and trimming continues into the next run.
        while (runs.isNotEmpty() && runs[0].text.startsWith(" ")) {
            runs[0] = runs[0].copy(text = runs[0].text.trimStart(' '))
            if (runs[0].text.isEmpty()) runs.removeAt(0) else break
        }
        // The same trimming is applied at the end, working back from the last run.
        while (runs.isNotEmpty() && runs.last().text.endsWith(" ")) {
            val idx = runs.size - 1
            runs[idx] = runs[idx].copy(text = runs[idx].text.trimEnd(' '))
            if (runs[idx].text.isEmpty()) runs.removeAt(idx) else break
        }
        return StyledText(runs)
    }
}

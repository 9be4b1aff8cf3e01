package com.bradania.mendeley.mendeley

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Writes Bradania's notes into Mendeley's single HTML `notes` field as one
 * marker-bounded block, replacing any block from an earlier sync in place
 * (content between the markers is Bradania-owned and rebuilt each time).
 */
object MendeleyNotesField {
    const val START_TEXT = "Bradania notes"
    const val START_LINE =
        "<p><small>$START_TEXT</small></p>"

    fun endLine(date: String) =
        "<p><small>Bradania · $date</small></p>"

    /** An end marker reads "Bradania · yyyy-MM-dd" or "Scholar · yyyy-MM-dd". */
    fun isEnd(text: String): Boolean = END_PATTERN.matches(text)

    /**
     * Spaces around the dot are optional and case is ignored, so "scholar·2024-01-31" also counts
     * as an end marker.
     */
    private val END_PATTERN =
        Regex("^(?:Bradania|Scholar) ?· ?\\d{4}-\\d{2}-\\d{2}$", RegexOption.IGNORE_CASE)

    /** Which branch of [merged] produced the text. */
    enum class Outcome { EMPTY, REPLACED_BLOCK, REPLACED_LEGACY, APPENDED }

    /** Merged field plus the branch that produced it. */
    data class Merged(val text: String, val outcome: Outcome)

    /**
     * The notes HTML with [block] in place of any previous Bradania block.
     *
     * A block is a start marker followed by the next end marker. The first
     * such block is replaced by [block]; any later ones are removed.
     * With no marker pair, a legacy block (an `<h1>` up to an end marker) is
     * replaced if it opens the field or carries [block]'s title; otherwise
     * [block] is appended.
     */
    fun merge(existing: String?, block: String): String = merged(existing, block).text

    fun merged(existing: String?, block: String): Merged {
        // A missing or blank field becomes just the block.
        if (existing == null || isBlank(existing)) return Merged(block, Outcome.EMPTY)
        val elements = scan(existing)

        val block2start = mutableListOf<IntRange>()
        var open: Element? = null
        // A second start before any end restarts the block at the later start, so an unmatched
        // start is left in the field as ordinary text.
        for (element in elements) {
            if (isStart(element.text)) {
                open = element
            } else if (isEnd(element.text) && open != null) {
                block2start.add(open.range.first..element.range.last)
                open = null
            }
        }

        if (block2start.isNotEmpty()) {
            // Later blocks are removed back to front so the earlier ranges
            // stay valid; the first one is then replaced in place.
            var rebuilt = existing
            // Removing from the back keeps the offsets of earlier ranges unchanged; the first
            // range is then still valid for replaceRange.
            for (later in block2start.drop(1).asReversed()) {
                rebuilt = rebuilt.removeRange(later)
            }
            return Merged(rebuilt.replaceRange(block2start.first(), block), Outcome.REPLACED_BLOCK)
        }

        // No marker pair: look for a legacy block headed by an <h1>.
        val title = titleOf(block)
        legacyRange(existing, elements, title)?.let { range ->
            return Merged(existing.replaceRange(range, block), Outcome.REPLACED_LEGACY)
        }
        // The block is added after the existing notes unchanged, with no separator.
        return Merged(existing + block, Outcome.APPENDED)
    }

    /**
     * The range from an `<h1>` to the end marker that follows it, for the first
     * such block that opens [field] or whose heading equals [title].
     */
    private fun legacyRange(field: String, elements: List<Element>, title: String): IntRange? {
        // Scans footers in document order, so the earliest qualifying legacy block wins; a later
        // one with the same title is left as is.
        elements.forEachIndexed inner@{ index, footer ->
            if (!isEnd(footer.text)) return@inner
            // The nearest preceding h1 or end marker; if an end marker comes first, this footer
            // already closes another block and has no heading of its own.
            val headingIndex = elements.subList(0, index).indexOfLast {
                it.tag == "h1" || isEnd(it.text)
            }
            if (headingIndex < 0 || elements[headingIndex].tag != "h1") return@inner
            val heading = elements[headingIndex]
            // Only replace a block that opens the field or is this paper's.
            val opensField = isBlank(field.substring(0, heading.range.first))
            // An empty title never matches, so a block without an h1 replaces a legacy block only
            // when that block opens the field.
            val sameTitle = title.isNotEmpty() && heading.text.equals(title, ignoreCase = true)
            if (!opensField && !sameTitle) return@inner
            return heading.range.first..footer.range.last
        }
        return null
    }

    fun isStart(text: String) = text.equals(START_TEXT, ignoreCase = true)

    private fun titleOf(block: String): String =
        scan(block).firstOrNull { it.tag == "h1" }?.text ?: ""

    /**
     * No text after stripping tags and decoding entities, and no embedded
     * image.
     */
    fun isBlank(html: String): Boolean =
        plainText(html).isEmpty() && !html.contains("<img", ignoreCase = true)

    /**
     * Visible text of [html]: comments dropped, `<br>` read as a space, tags
     * stripped, entities decoded, invisible code points removed and
     * whitespace collapsed.
     */
    fun plainText(html: String): String {
        val withoutComments = COMMENT_PATTERN.replace(html, "")
        // A break becomes a space so words on either side of a br stay apart once tags are
        // stripped.
        val rendered = BREAK_PATTERN.replace(withoutComments, " ")
        val bare = rendered.replace(TAG_PATTERN, "")
        val decoded = decodeEntities(bare)
        // Zero-width code points render nothing.
        val visible = decoded.replace(ZERO_WIDTH, "")
        return visible.replace(SPACES, " ").trim()
    }

    /**
     * Decodes numeric entities and a small set of named ones; anything else
     * stays verbatim.
     */
    fun decodeEntities(text: String): String = ENTITY_PATTERN.replace(text) { result ->
        val name = result.groupValues[1]
        val code = when {
            name.startsWith("#x") || name.startsWith("#X") ->
                name.substring(2).toIntOrNull(16)
            name.startsWith("#") -> name.substring(1).toIntOrNull()
            else -> null
        }
        when {
            // Invalid code points and surrogates stay as written.
            code != null && Character.isValidCodePoint(code) && code !in 0xD800..0xDFFF ->
                String(Character.toChars(code))
            // A numeric entity that fails to decode is kept as written and never looked up by
            // name.
            name.startsWith("#") -> result.value
            else -> NAMED_ENTITIES[name.lowercase()] ?: result.value
        }
    }

    /** A block-level element: its range in the field, tag and plain text. */
    data class Element(val range: IntRange, val tag: String, val text: String)

    private val TAG_PATTERN = Regex("<[^>]*>")
    private val BREAK_PATTERN = Regex("<br\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val COMMENT_PATTERN = Regex("<!--[\\s\\S]*?-->")
    private val ENTITY_PATTERN =
        Regex("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z][a-zA-Z0-9]{1,31});")

    /**
     * Zero-width space, non-joiner, joiner, word joiner and byte order mark.
     */
    private val ZERO_WIDTH = Regex("[\u200B\u200C\u200D\u2060\uFEFF]")
    private val SPACES = Regex("[\\s\\u00A0\\u2000-\\u200A\\u202F\\u205F\\u3000]+")

    /** A block element whose content holds no nested block opener. */
    private val ELEMENT_PATTERN = Regex(
        "<(p|div|h[1-6]|li)\\b[^>]*>((?:(?!<(?:p|div|h[1-6]|li|ul|ol|table|blockquote)\\b)[\\s\\S])*?)</\\1\\s*>",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Ranges are offsets into html, so they can be passed straight to replaceRange and removeRange
     * on that same string.
     */
    fun scan(html: String): List<Element> = ELEMENT_PATTERN.findAll(html).map {
        Element(it.range, it.groupValues[1].lowercase(), plainText(it.groupValues[2]))
    }.toList()

    private val NAMED_ENTITIES = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "nbsp" to "\u00A0", "middot" to "\u00B7", "centerdot" to "\u00B7", "bull" to "\u2022",
        "mdash" to "\u2014", "ndash" to "\u2013", "hellip" to "\u2026", "ensp" to "\u2002",
        "emsp" to "\u2003", "thinsp" to "\u2009",
    )

    data class Current(val notes: String?, val lastModified: String?)

    /** [lastModified] as an IMF-fixdate HTTP date, or null when missing or unparsable. */
    fun httpDate(lastModified: String?): String? = lastModified?.let {
        try {
            // The HTTP form has whole seconds, so a fraction rounds up.
            val instant = Instant.parse(it)
            // Rounding up keeps the sent date at or after the real modification time, e.g.
            // 10:00:00.4Z is sent as 10:00:01 GMT.
            val sent = if (instant.nano > 0) instant.epochSecond + 1 else instant.epochSecond
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                .withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochSecond(sent))
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Write [block]: each attempt re-reads, merges onto whatever is there now
     * and writes. A 412 refusal is retried until [attempts] is used up; any
     * other error, or a refusal on the last attempt, is thrown.
     */
    suspend fun send(
        block: String,
        attempts: Int = 3,
        read: suspend () -> Current,
        write: suspend (notes: String, lastModified: String?) -> Unit,
    ): Outcome {
        var attempt = 0
        while (true) {
            attempt++
            val current = read()
            val merged = merged(current.notes, block)
            // Equal text means the field already holds this block, so no write and no
            // Last-Modified check happen.
            if (merged.text == current.notes) return merged.outcome  // nothing to write
            try {
                write(merged.text, current.lastModified)
                return merged.outcome
            } catch (e: MendeleyApiException) {
                // 412 means the field changed since the read; the loop re-reads and merges again.
                // With attempts of 1 or less the first refusal is thrown.
                if (e.code != 412 || attempt >= attempts) throw e
            }
        }
    }
}

package com.bradania.mendeley.mendeley

import com.bradania.mendeley.annotations.MarginStampNotes
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Builds Bradania's notes block and merges it into a document's HTML `notes` field. */
object MendeleyNotesField {
    const val START_TEXT = "Bradania notes"
    const val START_LINE = "<p><small>$START_TEXT</small></p>"
    fun endLine(date: String) = "<p><small>Bradania · $date</small></p>"
    /**
     * This matches the highlight lines `block` writes. Escaped text holds no `<`, so the group
     * captures it whole.
     */
    val HIGHLIGHT = Regex("""<p><span style="background-color: [^"]*">([^<]*)</span> \([^()<]*\)</p>""")

    fun block(title: String, reference: String, notes: List<Note>, date: String): String = buildString {
        append(START_LINE)
        append("<h1>").append(escape(title)).append("</h1>")
        // An empty reference adds no paragraph.
        if (reference.isNotEmpty()) append("<p>").append(escape(reference)).append("</p>")
        notes.forEach { note ->
            val page = "(${note.page})"
            val text = note.text
            if (note.kind == "sticky_note") {
                // A sticky note with an empty text is still written. Only a null text is skipped.
                if (text != null) append("<p>").append(escape(text)).append(" ").append(page).append("</p>")
            } else {
                // A highlight with blank text is dropped, but its comment is still written.
                if (!text.isNullOrBlank()) {
                    append("<p><span style=\"background-color: ")
                        .append("#%06x".format(note.colorArgb and 0xFFFFFF))
                        .append("\">").append(escape(text)).append("</span> ").append(page).append("</p>")
                }
                note.comment?.let { append("<p>").append(escape(it)).append("</p>") }
            }
        }
        append(endLine(date))
    }

    fun merge(existing: String?, block: String): String = merged(existing, block).text

    /**
     * Merge outcome. A field with no visible text and no image is [EMPTY]; anything
     * else that holds no recognisable Bradania block is [APPENDED].
     */
    enum class Outcome { EMPTY, REPLACED_BLOCK, REPLACED_LEGACY, APPENDED }

    data class Merged(val text: String, val outcome: Outcome)

    /** One scanned block element: its character range, its lowercase tag and its plain text. */
    data class Element(val range: IntRange, val tag: String, val text: String)

    /**
     * Merge as one full-text string replacement. Empty -> [block]; with Bradania's own
     * markers -> the first marked block replaced, the others removed; a legacy block ->
     * that range replaced. Anything else -> append.
     */
    fun merged(existing: String?, block: String): Merged {
        /**
         * An invisible field is replaced outright, and any whitespace or comments in it are
         * dropped.
         */
        if (existing == null || isBlank(existing)) return Merged(block, Outcome.EMPTY)
        val elements = scan(existing)
        markedBlocks(elements).let { blocks ->
            if (blocks.isNotEmpty()) {
                // Extra marked blocks are removed back to front so earlier ranges stay valid.
                var text: String = existing
                for (extra in blocks.drop(1).asReversed()) text = text.removeRange(extra)
                // The first block is replaced after the later removals, so its range is still
                // valid.
                return Merged(text.replaceRange(blocks.first(), block), Outcome.REPLACED_BLOCK)
            }
        }
        legacyRange(existing, elements, titleOf(block))?.let { range ->
            return Merged(existing.replaceRange(range, block), Outcome.REPLACED_LEGACY)
        }
        /**
         * The block is appended with no separator, directly after the last character.
         */
        return Merged(existing + block, Outcome.APPENDED)
    }

    /** Ranges from a start marker to the next end marker. */
    internal fun markedBlocks(elements: List<Element>): List<IntRange> {
        val blocks = ArrayList<IntRange>()
        var open: Element? = null
        for (element in elements) {
            when {
                isStart(element.text) -> open = element
                // An end marker with no open start is ignored. A second start before an end moves
                // the block's opening to the later start.
                isEnd(element.text) && open != null -> {
                    blocks += open.range.first..element.range.last
                    open = null
                }
            }
        }
        return blocks
    }

    /**
     * An unmarked older block: an `<h1>` heading through an end marker. The title is
     * matched against the new block's heading.
     */
    internal fun legacyRange(field: String, elements: List<Element>, title: String): IntRange? {
        for ((index, end) in elements.withIndex()) {
            if (!isEnd(end.text)) continue
            // Only the nearest preceding `<h1>` or end marker counts. If an end marker comes
            // first, this end marker has no heading of its own and is skipped.
            val start = elements.subList(0, index).lastOrNull {
                it.tag == "h1" || isEnd(it.text)
            }?.takeIf { it.tag == "h1" } ?: continue
            // The heading claims the block if nothing visible precedes it in the field,
            // or if it carries this paper's title.
            val opensField = isBlank(field.substring(0, start.range.first))
            // An empty title never matches.
            if (!opensField && (title.isEmpty() || !start.text.equals(title, ignoreCase = true))) continue
            return start.range.first..end.range.last
        }
        return null
    }

    /**
     * The pattern also accepts the older "Scholar" prefix, spaces around the dot, and any letter
     * case.
     */
    private val endPattern = Regex("""^(?:Bradania|Scholar) ?· ?\d{4}-\d{2}-\d{2}$""", RegexOption.IGNORE_CASE)

    // Markers are matched on an element's plain text, not its raw HTML.
    fun isStart(text: String) = text.equals(START_TEXT, ignoreCase = true)
    fun isEnd(text: String) = endPattern.matches(text)

    /**
     * The heading is compared as plain text, so the escaped title matches the decoded heading text
     * the scan gives.
     */
    private fun titleOf(block: String) = scan(block).firstOrNull { it.tag == "h1" }?.text ?: ""

    /** No visible text and no image. */
    fun isBlank(html: String) = plainText(html).isEmpty() && !html.contains("<img", ignoreCase = true)

    /** `<p>`, `<div>`, `<h1>`-`<h6>` and `<li>` blocks, entity-decoded text. */
    fun scan(html: String): List<Element> = elementPattern.findAll(html)
        .map {
            Element(
                it.range,
                it.groupValues[1].lowercase(),
                plainText(it.groupValues[2])
            )
        }
        .toList()

    /**
     * Comments go before tags so tags inside comments leave no text. `<br>` becomes a space before
     * tags are stripped so words on either side do not join.
     */
    fun plainText(html: String): String = html
        .replace(commentPattern, "")
        .replace(breakPattern, " ")
        .replace(tagPattern, "")
        .let { decodeEntities(it) }
        .replace(zeroWidth, "")
        .replace(spaces, " ")
        .trim()

    private val namedEntities = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "nbsp" to "\u00A0", "middot" to "\u00B7", "centerdot" to "\u00B7", "bull" to "\u2022",
        "mdash" to "\u2014", "ndash" to "\u2013", "hellip" to "\u2026",
        "ensp" to "\u2002", "emsp" to "\u2003", "thinsp" to "\u2009",
    )

    fun decodeEntities(text: String): String = entityPattern.replace(text) { match ->
        val name = match.groupValues[1]
        val code = when {
            // For example, `#x41` gives 65, which becomes "A". A value past U+10FFFF fails
            // `isValidCodePoint` and stays as written.
            name.startsWith("#x") || name.startsWith("#X") -> name.drop(2).toIntOrNull(16)
            name.startsWith("#") -> name.drop(1).toIntOrNull()
            else -> null
        }
        when {
            // Lone surrogates cannot be encoded; such references stay as written.
            code != null && Character.isValidCodePoint(code)
                && code !in Character.MIN_SURROGATE.code..Character.MAX_SURROGATE.code -> String(Character.toChars(code))
            name.startsWith("#") -> match.value
            else -> namedEntities[name.lowercase()] ?: match.value
        }
    }

    class Note(val kind: String, val text: String?, val colorArgb: Int, val page: String, val comment: String?)

    /** The field's current notes and its last-modified timestamp. */
    data class Current(val notes: String?, val lastModified: String?)

    /**
     * Reads the field, merges [block] into it and writes the result back, reading
     * again after a 412 until [attempts] are used up.
     */
    suspend fun send(
        block: String,
        attempts: Int = 3,
        read: suspend () -> Current,
        write: suspend (text: String, ifUnmodifiedSince: String?) -> Unit
    ): Outcome {
        var attempt = 0
        while (true) {
            attempt++
            val current = read()
            val merged = merged(current.notes, block)
            // When the merge changes nothing, no write is made and the outcome is reported as if
            // it had been, so repeated sends are idempotent.
            if (merged.text == current.notes) return merged.outcome
            try {
                // The timestamp is passed through as read. A null means no precondition.
                write(merged.text, current.lastModified)
                return merged.outcome
            } catch (e: MendeleyApiException) {
                // 412: the write's precondition failed; read again.
                if (e.code == 412 && attempt < attempts) continue
                throw e
            }
        }
    }

    /** Formats an ISO-8601 timestamp as an HTTP date, or null if it cannot be parsed. */
    fun httpDate(lastModified: String?): String? {
        val instant = lastModified?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return null
        // HTTP dates have one-second resolution; any fraction rounds up.
        val seconds = instant.epochSecond + if (instant.nano > 0) 1 else 0
        return DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .withZone(ZoneOffset.UTC)
            .format(Instant.ofEpochSecond(seconds))
    }

    /**
     * All user text is escaped before it enters the HTML.
     */
    private fun escape(text: String) = MarginStampNotes.escapeHtml(text)

    private val elementPattern = Regex(
        """<(p|div|h[1-6]|li)\b[^>]*>((?:(?!<(?:p|div|h[1-6]|li|ul|ol|table|blockquote)\b)[\s\S])*?)</\1\s*>""",
        RegexOption.IGNORE_CASE
    )
    private val commentPattern = Regex("""<!--[\s\S]*?-->""")
    private val breakPattern = Regex("""<br\b[^>]*>""", RegexOption.IGNORE_CASE)
    private val tagPattern = Regex("""<[^>]*>""")
    private val zeroWidth = Regex("[\u200B\u200C\u200D\u2060\uFEFF]")
    /** Whitespace plus NBSP, the Unicode space range and ideographic space. */
    private val spaces = Regex("[\\s\u00A0\u2000-\u200A\u202F\u205F\u3000]+")
    /**
     * At most 7 decimal or 6 hex digits keeps `toIntOrNull` from overflowing. Longer references
     * are left undecoded.
     */
    private val entityPattern = Regex("""&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z][a-zA-Z0-9]{1,31});""")
}

package com.bradania.mendeley.cite.styles

/**
 * Assembles a citation as [StyledText] piece by piece. Adjacent pieces never double
 * a terminal period, a comma or a space, and a leading period or comma can be moved
 * inside preceding closing quotes.
 */
class CiteBuilder(
    /** Whether a leading period or comma is moved inside preceding closing quotes. */
    val punctuationInQuote: Boolean = true,
) {
    var text: StyledText = StyledText()
        private set

    val isEmpty: Boolean get() = text.isEmpty()

    /** The accumulated citation's plain text. */
    val plain: String get() = text.runs.joinToString("") { it.text }

    /** Appends a text piece with the given marks; null or empty text is ignored. */
    fun add(s: String?, italic: Boolean = false, bold: Boolean = false, superscript: Boolean = false) {
        if (s.isNullOrEmpty()) return
        add(StyledText(s, italic = italic, bold = bold, superscript = superscript))
    }

    /** Appends a pre-styled piece with the dedup rules. Appending an empty piece is a no-op. */
    fun add(piece: StyledText) {
        val runs = piece.runs.toMutableList()
        if (runs.isEmpty()) return
        var head = runs[0]
        val piecePlain = head.text
        val current = plain
        val c = piecePlain.firstOrNull()
        if (c != null) {
            val (body, quotes) = splitClosingQuotes(current)
            val last = body.lastOrNull()
            when {
                // A leading period after a terminal `.`, `?` or `!` is dropped, even one standing
                // before closing quotes.
                c == '.' && last != null && last in ".?!" ->
                    head = head.copy(text = head.text.substring(1))
                // A comma directly after quotes is not dropped here; the quote branch below moves
                // it inside.
                c == ',' && (last == ',' && quotes.isEmpty()) ->
                    // With no closing quote, the body's trailing comma already supplies this one.
                    head = head.copy(text = head.text.substring(1))
                // Compares against the full text, quotes included, since a space never sits before
                // a closing quote.
                c == ' ' && current.lastOrNull() == ' ' ->
                    head = head.copy(text = head.text.substring(1))
                punctuationInQuote && quotes.isNotEmpty() && (c == '.' || c == ',') -> {
                    // Move the leading period or comma inside the closing quotes; a period is
                    // skipped when the quoted text already ends in `.`, `?` or `!`.
                    removeTrailing(quotes.length)
                    if (!(c == '.' && last != null && last in ".?!")) {
                        text = text + c.toString()
                    }
                    text = text + quotes
                    // Only the first run is trimmed; later runs of a multi-run piece keep their
                    // text.
                    head = head.copy(text = head.text.substring(1))
                }
            }
        }
        // The trimmed head may be empty; empty runs stay in the list.
        runs[0] = head
        text = StyledText(text.runs + runs)
    }

    /** `prefix + piece + suffix`, the whole group omitted when the piece is absent. */
    fun add(piece: String?, prefix: String, suffix: String = "", italic: Boolean = false, bold: Boolean = false) {
        if (piece.isNullOrEmpty()) return
        // The prefix goes through the dedup rules too, so ", " after a trailing comma collapses.
        add(prefix)
        add(piece, italic = italic, bold = bold)
        add(suffix)
    }

    /** Appends a rendered piece with its delimiters; an empty piece appends nothing. */
    fun add(piece: StyledText?, prefix: String, suffix: String = "") {
        if (piece == null || piece.isEmpty()) return
        add(prefix)
        add(piece)
        add(suffix)
    }

    /** Appends a piece wrapped in curly quotes. */
    fun addQuoted(s: String?, open: String = "“", close: String = "”") {
        if (s.isNullOrEmpty()) return
        add(open)
        add(s)
        add(close)
    }

    /** Appends [s] followed by a period; the period is dropped when [s] already ends
     *  in `.`, `?` or `!`. */
    fun sentence(s: String) {
        add(s)
        add(".")
    }

    private fun removeTrailing(count: Int) {
        val runs = text.runs.toMutableList()
        var remaining = count
        // Trailing runs shorter than the count are removed whole and the rest is taken from the
        // run before.
        while (remaining > 0 && runs.isNotEmpty()) {
            val last = runs.removeAt(runs.size - 1)
            val take = minOf(remaining, last.text.length)
            val kept = last.copy(text = last.text.dropLast(take))
            remaining -= take
            if (kept.text.isNotEmpty()) runs.add(kept)
        }
        text = StyledText(runs)
    }

    companion object {
        /** The body before its trailing closing-quote run, and that run. */
        private fun splitClosingQuotes(s: String): Pair<String, String> {
            var end = s.length
            // Both double and single closing curly quotes count, so a nested ’” run is split off
            // as one.
            while (end > 0 && (s[end - 1] == '”' || s[end - 1] == '’')) end -= 1
            return s.substring(0, end) to s.substring(end)
        }
    }
}

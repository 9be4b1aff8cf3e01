package com.bradania.mendeley.rename

/**
 * A parsed filename pattern.
 *
 * Tokens are written as `{{name}}`; anything else is literal text. Separators are ordinary literal
 * characters — there is no special handling of ` - `.
 *
 * When a token has no value, the punctuation that only surrounded it is removed: bracket pairs that
 * enclose nothing but empty tokens go first, then separators and unpaired brackets before the first
 * and after the last value, and the glue between two present values is folded.
 *
 * `null` is returned only when no token has a value.
 */
class PaperFilenameTemplate(val raw: String) {

    val segments: List<Segment> = parse(raw)

    sealed class Segment {
        data class Literal(val text: String) : Segment()
        data class Token(val token: PaperFilenameToken) : Segment()
    }

    val hasToken: Boolean get() = segments.any { it is Segment.Token }

    val tokens: List<PaperFilenameToken>
        get() = segments.mapNotNull { (it as? Segment.Token)?.token }

    /**
     * Equality and hashing use only the raw pattern; segments are derived from it.
     */
    override fun equals(other: Any?): Boolean = other is PaperFilenameTemplate && other.raw == raw
    override fun hashCode(): Int = raw.hashCode()
    override fun toString(): String = raw

    /**
     * Render against one reference's metadata, or `null` if no token has a value.
     */
    fun render(metadata: PaperMetadata): String? {
        val pieces = segments.map { segment ->
            when (segment) {
                is Segment.Literal -> Piece.Glue(Array<Char?>(segment.text.length) { segment.text[it] })
                is Segment.Token -> segment.token.value(metadata)?.let { Piece.Value(it) } ?: Piece.Dropped
            }
        }
        // All tokens empty means there is no filename, not a name built only from literal text.
        if (pieces.none { it is Piece.Value }) return null

        // Runs before the outer trim, so a bracket pair wrapping only empty tokens vanishes whole
        // rather than leaving one side as an orphan.
        dropEmptyBracketPairs(pieces)
        trimOuterPunctuation(pieces)
        return assemble(pieces)
    }

    /**
     * Strips separators and unpaired brackets before the first and after the last value, then
     * removes the partners of brackets stripped that way from between the values.
     */
    private fun trimOuterPunctuation(pieces: List<Piece>) {
        val first = pieces.indexOfFirst { it.isValue }
        val last = pieces.indexOfLast { it.isValue }
        // If render has seen a value, both indices are set; the check covers direct calls with no
        // value.
        if (first < 0 || last < 0) return

        val orphanedOpeners = mutableListOf<Char>()
        val orphanedClosers = mutableListOf<Char>()

        val inside = first..last

        // Brackets whose partner lies up to the last value, or that close in the trailing glue
        // with an opener from the first value on, stop the trim there.
        val leadingPaired = pairedPositions(pieces, 0..last)
        val trailingPaired = pairedPositions(pieces, first until pieces.size)

        scan@ for (index in 0 until first) {
            val glue = pieces[index] as? Piece.Glue ?: continue
            for (offset in glue.chars.indices) {
                val char = glue.chars[offset] ?: continue
                // A bracket that pairs inside the leading glue is real literal text, so trimming
                // stops before it, e.g. "(a) {{x}}" keeps "(a) ".
                if (Position(index, offset) in leadingPaired) break@scan
                when {
                    // An opener stripped from the front loses its partner, which is recorded so
                    // the matching closer can be removed between the values.
                    char in BRACKET_PAIRS -> orphanedOpeners += char
                    char in SEPARATORS || char in CLOSERS -> Unit
                    else -> break@scan
                }
                remove(pieces, index, offset)
            }
        }
        // Mirror of the leading scan: closers at the tail are orphaned, while openers and
        // separators are simply stripped.
        scan@ for (index in pieces.size - 1 downTo last + 1) {
            val glue = pieces[index] as? Piece.Glue ?: continue
            for (offset in glue.chars.indices.reversed()) {
                val char = glue.chars[offset] ?: continue
                if (Position(index, offset) in trailingPaired) break@scan
                when {
                    char in CLOSERS -> orphanedClosers += char
                    char in SEPARATORS || char in BRACKET_PAIRS -> Unit
                    else -> break@scan
                }
                remove(pieces, index, offset)
            }
        }

        // The orphan nearest the values is matched first.
        for (opener in orphanedOpeners.asReversed()) {
            val closer = BRACKET_PAIRS[opener] ?: continue
            removeFirst(closer, pieces, inside, forward = true)
        }
        // Scans backward from the last value, so each orphaned closer removes the nearest opener
        // of its kind.
        for (closer in orphanedClosers.asReversed()) {
            val entry = BRACKET_PAIRS.entries.firstOrNull { it.value == closer } ?: continue
            removeFirst(entry.key, pieces, inside, forward = false)
        }
    }

    private data class Position(val piece: Int, val offset: Int)

    /**
     * Positions of brackets that close within [range]; any closer pairs with the latest unclosed
     * opener.
     */
    private fun pairedPositions(pieces: List<Piece>, range: IntRange): Set<Position> {
        val open = mutableListOf<Position>()
        val paired = hashSetOf<Position>()
        for (index in range) {
            val glue = pieces[index] as? Piece.Glue ?: continue
            for (offset in glue.chars.indices) {
                val char = glue.chars[offset] ?: continue
                when {
                    char in BRACKET_PAIRS -> open += Position(index, offset)
                    // A closer with no open bracket is ignored and left unpaired; any closer,
                    // whatever its kind, pairs with the latest opener.
                    char in CLOSERS -> if (open.isNotEmpty()) {
                        paired += open.removeAt(open.lastIndex)
                        paired += Position(index, offset)
                    }
                }
            }
        }
        return paired
    }

    /**
     * Removes bracket pairs that enclose at least one empty token and no value.
     */
    private fun dropEmptyBracketPairs(pieces: List<Piece>) {
        class Open(val piece: Int, val offset: Int, val opener: Char)

        val open = mutableListOf<Open>()
        for (index in pieces.indices) {
            val glue = pieces[index] as? Piece.Glue ?: continue
            for (offset in glue.chars.indices) {
                val char = glue.chars[offset] ?: continue
                if (char in BRACKET_PAIRS) {
                    open += Open(index, offset, char)
                    continue
                }
                // A closer matches the most recent opener of its own kind; anything opened after
                // that opener is discarded.
                val at = open.indexOfLast { BRACKET_PAIRS[it.opener] == char }
                if (at < 0) continue
                val pair = open[at]
                open.subList(at, open.size).clear()

                val between = pieces.subList(pair.piece, index + 1)
                // The pair is kept when it encloses only literal text or encloses a value; a
                // Dropped piece counts as a token here.
                if (between.any { it.isToken } && between.none { it.isValue }) {
                    remove(pieces, pair.piece, pair.offset)
                    remove(pieces, index, offset)
                }
            }
        }
    }

    private fun remove(pieces: List<Piece>, piece: Int, offset: Int) {
        (pieces[piece] as? Piece.Glue)?.chars?.set(offset, null)
    }

    /** Clears the first [target] in [range], scanning from the end when [forward] is false. */
    private fun removeFirst(target: Char, pieces: List<Piece>, range: IntRange, forward: Boolean) {
        for (index in if (forward) range else range.reversed()) {
            val glue = pieces[index] as? Piece.Glue ?: continue
            val offsets = if (forward) glue.chars.indices else glue.chars.indices.reversed()
            for (offset in offsets) {
                if (glue.chars[offset] == target) {
                    glue.chars[offset] = null
                    return
                }
            }
        }
    }

    private fun assemble(pieces: List<Piece>): String {
        val out = StringBuilder()
        var glue = StringBuilder()
        var written = false
        for (piece in pieces) {
            when (piece) {
                is Piece.Glue -> for (c in piece.chars) c?.let { glue.append(it) }
                is Piece.Value -> {
                    val text = glue.toString()
                    // Only glue between two values is folded; the glue before the first value just
                    // has its whitespace collapsed.
                    out.append(if (written) foldGlue(text) else text.collapseSpaces())
                    out.append(piece.text)
                    glue = StringBuilder()
                    written = true
                }
                Piece.Dropped -> Unit
            }
        }
        // Trailing glue left after the last value is kept with its spaces collapsed.
        out.append(glue.toString().collapseSpaces())
        return out.toString()
    }

    private sealed class Piece {
        class Glue(val chars: Array<Char?>) : Piece()
        class Value(val text: String) : Piece()
        object Dropped : Piece()

        val isValue get() = (this is Value)
        /**
         * Dropped and Value both count as tokens here; only Glue is literal.
         */
        val isToken get() = (this !is Glue)
    }

    companion object {
        private val SEPARATORS = " \t-_.,;:·–—~/".toSet()

        // Opening brackets mapped to their closers.
        private val BRACKET_PAIRS = mapOf(
            '(' to ')',
            '（' to '）',
            '[' to ']',
            '［' to '］',
            '【' to '】',
            '〔' to '〕',
            '「' to '」',
            '《' to '》',
        )
        private val CLOSERS = BRACKET_PAIRS.values.toSet()

        /** Split out `{{name}}` tokens; everything else is literal. Unknown tokens stay literal. */
        private fun parse(raw: String): List<Segment> {
            val segments = mutableListOf<Segment>()
            val literal = StringBuilder()
            var index = 0
            while (index < raw.length) {
                // "{{" with no later "}}" is taken as literal one character at a time.
                val close = if (raw.startsWith("{{", index)) raw.indexOf("}}", index) else -1
                if (close < 0) {
                    literal.append(raw[index])
                    index++
                    continue
                }
                // Names are trimmed and lowercased, so "{{ Title }}" and "{{title}}" parse the
                // same.
                val token = PaperFilenameToken.fromRawValue(raw.substring(index + 2, close).trim().lowercase())
                if (token != null) {
                    flushLiteral(literal, segments)
                    segments += Segment.Token(token)
                } else {
                    // An unknown name stays literal text with its braces, so it is trimmed and
                    // folded like other glue.
                    literal.append(raw, index, close + 2)
                }
                index = close + 2
            }
            flushLiteral(literal, segments)
            return segments
        }

        private fun flushLiteral(literal: StringBuilder, segments: MutableList<Segment>) {
            if (literal.isNotEmpty()) {
                segments += Segment.Literal(literal.toString())
                literal.clear()
            }
        }

        private fun Char?.isSpace() = this == ' ' || this == '\t'

        private fun String.collapseSpaces(): String {
            val inner = split(' ', '\t').filter { it.isNotEmpty() }.joinToString(" ")
            return buildString {
                if (this@collapseSpaces.firstOrNull().isSpace()) append(' ')
                append(inner)
                // The length check keeps a single-space glue from gaining both a leading and a
                // trailing space.
                if (this@collapseSpaces.length > 1 && this@collapseSpaces.lastOrNull().isSpace()) append(' ')
            }.takeIf { inner.isNotEmpty() } ?: ""
        }

        /**
         * Glue between two values: whitespace collapses to single spaces, a repeated field made only
         * of separators is kept once, and a gap of nothing but whitespace becomes one space.
         */
        private fun foldGlue(glue: String): String {
            val fields = glue.split(' ', '\t').filter { it.isNotEmpty() }
            // Whitespace-only glue, including tab runs, becomes exactly one space so two values
            // never touch.
            if (fields.isEmpty()) return " "
            val kept = buildList<String> {
                for (field in fields) {
                    // A repeated field made only of separators is dropped, e.g. "a - - b" glue " -
                    // - " folds to " - ".
                    if (lastOrNull() == field && field.all { it in SEPARATORS }) continue
                    add(field)
                }
            }
            return tightenBrackets(
                (if (glue.firstOrNull().isSpace()) " " else "") +
                    kept.joinToString(" ") +
                    (if (glue.lastOrNull().isSpace()) " " else ""),
            )
        }

        /**
         * Drops a space just inside a bracket: before a leading closer and after a trailing opener.
         */
        private fun tightenBrackets(glue: String): String {
            val out = StringBuilder(glue)
            // Turns " )" into ")" so a bracket closed right after a value stays tight, e.g. "x )"
            // becomes "x)".
            while (out.length > 1 && out[0] == ' ' && out[1] in CLOSERS) out.deleteCharAt(0)
            while (out.length > 1 && out[out.length - 1] == ' ' &&
                out[out.length - 2] in BRACKET_PAIRS
            ) out.deleteCharAt(out.lastIndex)
            return out.toString()
        }
    }
}

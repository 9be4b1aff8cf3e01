package com.bradania.mendeley.cite.styles

/**
 * An immutable, styled string: a list of [Run]s, each carrying its own
 * formatting, renderable as plain text, HTML or Markdown.
 *
 * Two structural promises, whatever the construction path:
 * - adjacent runs with equal formatting are merged into one; and
 * - a styled string never contains an empty run.
 *
 * Equality compares that normal form.
 */
class StyledText(runs: List<Run> = emptyList()) {
    /**
     * One stretch of text in a single formatting context. Formatting
     * defaults to off.
     */
    data class Run(
        val text: String,
        val italic: Boolean = false,
        val bold: Boolean = false,
        val superscript: Boolean = false
    ) {
        /** True when [other] has the same formatting as this run. */
        fun hasSameFace(other: Run): Boolean =
            other.italic == italic && other.bold == bold && other.superscript == superscript
    }

    /**
     * Normalised once here, so every constructor and operator keeps the merged, non-empty form and
     * equality can compare run lists directly.
     */
    val runs: List<Run> = joined(runs)

    /**
     * [isPageRun] marks the cited pages set after a citation, which are raised like a superscript,
     * as in GB/T 7714's "(Devlin等, 2019)⁵".
     */
    constructor(
        text: String,
        italic: Boolean = false,
        bold: Boolean = false,
        superscript: Boolean = false,
        isPageRun: Boolean = false,
    ) : this(listOf(Run(text, italic, bold, superscript || isPageRun)))

    /** Whether the content is empty text. Formatting cannot make it non-empty. */
    fun isEmpty(): Boolean = runs.all { it.text.isEmpty() }

    /**
     * Adding an empty text returns this unchanged; otherwise the last run and the first added run
     * merge when their formatting matches, e.g. italic "ab" + italic "c" gives one run "abc".
     */
    operator fun plus(other: StyledText): StyledText =
        if (other.runs.isEmpty()) this else StyledText(runs + other.runs)

    operator fun plus(text: String): StyledText = this + StyledText(text)

    /**
     * An empty run added this way is dropped by normalisation.
     */
    operator fun plus(run: Run): StyledText = StyledText(runs + run)

    /** The text with superscript runs raised into Unicode characters, other formatting dropped. */
    val plain: String
        get() = runs.joinToString("") { run ->
            if (!run.superscript) run.text else raised(run.text) ?: run.text
        }

    /** The text as an HTML fragment. */
    val html: String
        get() = runs.joinToString("") { run ->
            var s = escapeHTML(run.text)
            // Tags nest as italic outside bold outside superscript, so bold italic superscript "2"
            // becomes <i><b><sup>2</sup></b></i>.
            if (run.superscript) s = "<sup>$s</sup>"
            if (run.bold) s = "<b>$s</b>"
            if (run.italic) s = "<i>$s</i>"
            s
        }

    /**
     * The text as Markdown with asterisk emphasis. Markers wrap the trimmed
     * core of a run; the surrounding whitespace stays outside them.
     */
    val markdown: String
        get() = runs.joinToString("") { run ->
            val text = run.text
            // Whitespace inside the markers would stop Markdown reading them as emphasis, so "
            // word " italic becomes " *word* ".
            val core = text.trim(::isHorizontalSpace)
            if (core.isEmpty() || (!run.italic && !run.bold && !run.superscript)) text else buildString {
                val lead = text.takeWhile(::isHorizontalSpace)
                val trail = text.takeLastWhile(::isHorizontalSpace)
                // Literal asterisks are escaped only when markers are added; superscript alone
                // uses a tag and needs none.
                var s = if (run.italic || run.bold) core.replace("*", "\\*") else core
                if (run.superscript) s = "<sup>$s</sup>"
                if (run.bold) s = "**$s**"
                if (run.italic) s = "*$s*"
                append(lead).append(s).append(trail)
            }
        }

    override fun equals(other: Any?): Boolean = other is StyledText && other.runs == runs

    override fun hashCode(): Int = runs.hashCode()

    override fun toString(): String = "StyledText($runs)"

    companion object {
        fun escapeHTML(s: String): String =
            s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        /** Unicode superscript forms of the characters a citation number may contain. */
        private val superscripts = mapOf(
            '0' to '\u2070', '1' to '\u00B9', '2' to '\u00B2', '3' to '\u00B3',
            '4' to '\u2074', '5' to '\u2075', '6' to '\u2076', '7' to '\u2077',
            '8' to '\u2078', '9' to '\u2079', '-' to '\u207B', '\u2013' to '\u207B',
            ',' to '\u02D2', '+' to '\u207A', '(' to '\u207D', ')' to '\u207E', ' ' to ' '
        )

        /** Raises [text] char by char, or null when a character has no superscript form. */
        fun raised(text: String): String? {
            val out = StringBuilder(text.length)
            // One character without a superscript form abandons the whole run, so "12a" stays
            // unraised rather than partly raised.
            for (c in text) out.append(superscripts[c] ?: return null)
            return out.toString()
        }

        /**
         * Tabs and Unicode space separators count; line breaks stay inside the emphasised core.
         */
        private fun isHorizontalSpace(c: Char): Boolean =
            c == '\t' || Character.getType(c) == Character.SPACE_SEPARATOR.toInt()

        /** Drops empty runs and merges each run into a preceding one with the same formatting. */
        private fun joined(runs: List<Run>): List<Run> {
            val out = ArrayList<Run>(runs.size)
            for (run in runs) {
                if (run.text.isEmpty()) continue
                val last = out.lastOrNull()
                if (last != null && last.hasSameFace(run)) {
                    // Runs are immutable, so the merged run replaces the previous one instead of
                    // appending to it.
                    out[out.size - 1] = last.copy(text = last.text + run.text)
                } else {
                    out.add(run)
                }
            }
            return out
        }
    }
}

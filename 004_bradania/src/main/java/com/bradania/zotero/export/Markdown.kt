package com.bradania.zotero.export

/** Small helpers for building Markdown tables / lists / headings. */
object Markdown {

    /** Sanitise a value for use inside a table cell or list item: collapse whitespace, escape pipes. */
    fun cell(text: String): String =
        text.replace("|", "\\|").replace(WHITESPACE, " ").trim()

    /** Escape spaces and parentheses in a Markdown `[text](url)` target. */
    fun link(path: String): String =
        path.replace(" ", "%20").replace("(", "%28").replace(")", "%29")

    /** A link from a label to a path, e.g. `[A paper](pdfs/a.pdf)`. */
    fun linkTo(text: String, path: String): String = "[${cell(text)}](${link(path)})"

    /**
     * Levels outside 1..6 are clamped, so 0 gives "#" and 9 gives "######".
     */
    fun heading(level: Int, text: String): String = "#".repeat(level.coerceIn(1, 6)) + " " + cell(text) + "\n\n"

    fun table(header: List<String>, rows: List<List<String>>): String {
        val sb = StringBuilder()
        sb.appendLine(header.joinToString(" | ", prefix = "| ", postfix = " |") { cell(it) })
        // The separator row must have as many cells as the header; data rows are not padded or
        // trimmed to match.
        sb.appendLine(header.joinToString("|", prefix = "|", postfix = "|") { "---" })
        for (row in rows) {
            sb.appendLine(row.joinToString(" | ", prefix = "| ", postfix = " |") { cell(it) })
        }
        return sb.toString()
    }

    fun list(items: List<String>): String =
        items.joinToString("") { "- " + cell(it) + "\n" }

    private val WHITESPACE = Regex("\\s+")
}

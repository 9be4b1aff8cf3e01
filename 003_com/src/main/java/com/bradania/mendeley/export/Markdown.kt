package com.bradania.mendeley.export

/**
 * Small, pure helpers for writing GitHub-flavoured Markdown.
 */
object Markdown {

    private val WHITESPACE = Regex("\\s+")

    /** Cell-safe text: escaped pipes, collapsed whitespace, trimmed. */
    fun cell(text: String): String =
        text.replace("|", "\\|").replace(WHITESPACE, " ").trim()

    /** Percent-encode the characters that break a plain `[text](path)` link. */
    fun link(path: String): String =
        path.replace(" ", "%20").replace("(", "%28").replace(")", "%29")

    /** A standard Markdown link `[text](path)`. */
    fun linkTo(text: String, path: String): String = "[${cell(text)}](${link(path)})"

    /** A heading with the level clamped to 1..6. */
    fun heading(level: Int, text: String): String =
        "#".repeat(level.coerceIn(1, 6)) + " ${cell(text)}\n\n"

    /** A GFM table. [header] is the first row; each [rows] entry one data row. */
    fun table(header: List<String>, rows: List<List<String>>): String = buildString {
        append(header.joinToString(" | ", prefix = "| ", postfix = " |\n") { cell(it) })
        // The separator row takes its column count from the header; data rows are not padded or
        // truncated to match.
        append(header.joinToString("|", prefix = "|", postfix = "|\n") { "---" })
        for (row in rows) append(row.joinToString(" | ", prefix = "| ", postfix = " |\n") { cell(it) })
    }

    /** A bulleted list, one item per line. */
    fun list(items: List<String>): String = items.joinToString("") { "- ${cell(it)}\n" }
}

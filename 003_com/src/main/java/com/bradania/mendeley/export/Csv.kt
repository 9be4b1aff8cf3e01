package com.bradania.mendeley.export

/**
 * Pure CSV encoding (RFC-4180-ish) shared by tabular exports, and a
 * tiny TSV encoder for the clipboard. This file only deals in cells.
 */
object Csv {

    /** UTF-8 byte-order mark. */
    val BOM: ByteArray = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())

    /** Encodes [rows] as CSV. Fields are quoted only when needed; CRLF row separator. */
    fun encode(rows: List<List<String>>): String {
        // Every row is padded to the widest row, so ragged input yields a rectangular table; an
        // empty list gives width 0 and an empty string.
        val width = rows.maxOfOrNull { it.size } ?: 0
        val sb = StringBuilder()
        for (row in rows) {
            for (i in 0 until width) {
                if (i > 0) sb.append(',')
                val cell = if (i < row.size) row[i] else ""
                sb.append(field(cell))
            }
            // CRLF ends every row, including the last, so the output always ends with a separator.
            sb.append("\r\n")
        }
        return sb.toString()
    }

    /** UTF-8 bytes of [encode], optionally BOM-prefixed. */
    fun bytes(rows: List<List<String>>, bom: Boolean = true): ByteArray {
        val body = encode(rows).toByteArray(Charsets.UTF_8)
        // The three-byte BOM helps spreadsheet apps detect UTF-8; pass bom = false for plain
        // consumers.
        return if (bom) BOM + body else body
    }

    /**
     * Tab-separated (for clipboard paste into a spreadsheet). Tabs/newlines
     * inside a cell are collapsed to spaces rather than quoted.
     */
    fun tsv(rows: List<List<String>>): String {
        val width = rows.maxOfOrNull { it.size } ?: 0
        return rows.joinToString("\n") { row ->
            (0 until width).joinToString("\t") { i ->
                val cell = if (i < row.size) row[i] else ""
                // A run of tabs or line breaks becomes one space, since TSV here has no quoting
                // and any of them would split a cell or row.
                cell.replace(Regex("[\\t\\r\\n]+"), " ")
            }
        }
    }

    /** One CSV field, quoted if it contains a delimiter, quote, newline, or surrounding whitespace. */
    private fun field(value: String): String {
        // Leading or trailing spaces also force quoting, so readers that trim unquoted fields keep
        // them; an embedded quote is doubled, so a"b becomes "a""b".
        val needsQuote = value.any { it == ',' || it == '"' || it == '\r' || it == '\n' } ||
            value != value.trim()
        return if (!needsQuote) value else buildString {
            append('"')
            append(value.replace("\"", "\"\""))
            append('"')
        }
    }
}

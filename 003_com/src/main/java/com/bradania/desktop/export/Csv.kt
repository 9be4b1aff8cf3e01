package com.bradania.desktop.export

/**
 * Minimal RFC-4180-ish CSV encoding for the export buffers: the content as text (for
 * clipboard/TSV) or bytes (for a file with a UTF-8 BOM so Excel detects the encoding).
 */
object Csv {
    /** UTF-8 byte-order mark — makes spreadsheet apps (notably Excel) open the file as UTF-8. */
    val BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())

    /** Renders [rows] as CRLF-separated CSV text, padding short rows with empty cells. */
    fun encode(rows: List<List<String>>): String {
        // The widest row sets the column count, so every output row has the same number of cells;
        // an empty list yields an empty string.
        val columns = rows.maxOfOrNull { it.size } ?: 0
        return buildString {
            rows.forEach { row ->
                for (i in 0 until columns) {
                    if (i > 0) append(',')
                    append(field(row.getOrNull(i) ?: ""))
                }
                // Every row, the last included, ends with CRLF.
                append("\r\n")
            }
        }
    }

    /** The CSV as file bytes; [bom] prepends a UTF-8 byte-order mark for spreadsheet detection. */
    fun bytes(
        rows: List<List<String>>,
        bom: Boolean = true,
    ): ByteArray {
        val body = encode(rows).toByteArray(Charsets.UTF_8)
        // The mark goes before the encoded body, so it is never part of any cell.
        return if (bom) BOM + body else body
    }

    /**
     * The same rows as tab-separated text (one row per line) —
     * clipboard-ready, pastes into spreadsheet cells.
     */
    fun tsv(rows: List<List<String>>): String {
        // The same padding rule as encode applies, so both formats agree on column count.
        val columns = rows.maxOfOrNull { it.size } ?: 0
        return rows.joinToString("\n") { row ->
            (0 until columns).joinToString("\t") { i ->
                // A tab or line break inside a cell would corrupt the row/column structure.
                (row.getOrNull(i) ?: "").replace(Regex("[\\t\\r\\n]+"), " ")
            }
        }
    }

    private fun field(value: String): String {
        // Quote cells containing separators, quotes or line breaks, and cells with
        // leading/trailing whitespace so it survives the import.
        val needsQuotes =
            value.any { it == ',' || it == '"' || it == '\r' || it == '\n' } ||
                value != value.trim()
        // Embedded quotes are doubled inside the quoted form, e.g. a"b becomes "a""b".
        return if (needsQuotes) "\"" + value.replace("\"", "\"\"") + "\"" else value
    }
}

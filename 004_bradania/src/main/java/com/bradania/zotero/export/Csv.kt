package com.bradania.zotero.export

/** CSV encoder with an optional UTF-8 BOM. */
object Csv {

    /** Encode a grid of rows as CSV. Fields are quoted only when they need to be. */
    fun encode(rows: List<List<String>>): String {
        val width = rows.maxOfOrNull { it.size } ?: 0
        val sb = StringBuilder()
        for (row in rows) {
            // Short rows are padded with empty fields up to the widest row, so every line has the
            // same column count.
            for (i in 0 until width) {
                if (i > 0) sb.append(',')
                sb.append(field(row.getOrElse(i) { "" }))
            }
            sb.append("\r\n")
        }
        return sb.toString()
    }

    fun bytes(rows: List<List<String>>, bom: Boolean = true): ByteArray {
        val body = encode(rows).toByteArray(Charsets.UTF_8)
        // The UTF-8 BOM lets Excel detect the encoding; it is prepended to bytes only, never to
        // the string form.
        return if (bom) BOM + body else body
    }

    /** TSV variant without quoting; runs of tabs and line breaks inside a field become a single space. */
    fun tsv(rows: List<List<String>>): String {
        val width = rows.maxOfOrNull { it.size } ?: 0
        return rows.joinToString("\n") { row ->
            (0 until width).joinToString("\t") { i ->
                row.getOrElse(i) { "" }.replace(Regex("[\\t\\r\\n]+"), " ")
            }
        }
    }

    private fun field(value: String): String {
        // Leading or trailing whitespace forces quoting so spreadsheet readers keep it.
        val needsQuotes = value.any { it == ',' || it == '"' || it == '\r' || it == '\n' } ||
            value != value.trim()
        // Embedded quotes are doubled per RFC 4180, so a"b becomes "a""b".
        return if (needsQuotes) "\"" + value.replace("\"", "\"\"") + "\"" else value
    }

    val BOM: ByteArray = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
}

package com.bradania.mendeley.update

/**
 * Parses a `SHA256SUMS` document: one digest per named file.
 * Plain Kotlin; no I/O.
 */
object Sha256Sums {
    /** `name -> lowercase hex digest`. Accepts sha256sum's text and binary
     *  markers, skips blanks and comments and lines that don't match. */
    fun parse(text: String): Map<String, String> = buildMap {
        // A later line for the same name replaces the earlier digest.
        text.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEach
            val m = entry.find(line) ?: return@forEach
            val (digest, name) = m.destructured
            put(name.trim(), digest.lowercase())
        }
    }

    /** The digest listed for `fileName`, or null if the document doesn't name it. */
    fun expected(text: String, fileName: String): String? = parse(text)[fileName]

    /**
     * An optional '*' before the name is the binary-mode marker; the name must start with a
     * non-space character.
     */
    private val entry = Regex("""^([0-9a-fA-F]{64})[ \t]+\*?(\S.*)$""")
}

/*
 * Parses checksum text into a map from file name to lowercase 64-hex-digit digest, skipping blank,
 * '#' and unmatched lines; expected then looks up one exact name.
 */
package com.bradania.zotero.update

object Sha256Sums {
    private val linePattern = Regex("""^([0-9a-fA-F]{64})[ \t]+\*?(\S.*)$""")

    fun parse(text: String): Map<String, String> {
        val sums = LinkedHashMap<String, String>()
        text.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEach
            val match = linePattern.find(line) ?: return@forEach
            // A repeated name keeps its last digest, and the order of first appearance.
            sums[match.groupValues[2].trim()] = match.groupValues[1].lowercase()
        }
        return sums
    }

    fun expected(text: String, fileName: String): String? =
        parse(text)[fileName]
}

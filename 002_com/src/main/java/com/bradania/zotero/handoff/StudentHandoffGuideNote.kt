package com.bradania.zotero.handoff

import org.json.JSONObject

/**
 * A student's guided notes: the summary and their own words per field.
 */
data class StudentHandoffGuideNote(
    val summary: String?,
    val ownWords: List<Pair<String, String>>,
) {
    /**
     * Because readText returns null for blanks, a note with only whitespace text counts as empty.
     */
    fun isEmpty(): Boolean = summary == null && ownWords.isEmpty()

    companion object {
        val FIELDS = listOf("question", "method", "data", "findings", "limitations")

        /** Reads the guide-note JSON, defensively; null when it is not one. */
        fun read(bytes: ByteArray): StudentHandoffGuideNote? {
            // Bytes are decoded as UTF-8; anything that is not a JSON object gives null rather
            // than an empty note.
            val root = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull() ?: return null
            val items = root.optJSONObject("items") ?: JSONObject()
            // Output follows FIELDS order, not JSON order; fields without usable text are dropped,
            // so the list may be shorter.
            val ownWords = FIELDS.mapNotNull { field ->
                readText(items.optJSONObject(field)?.opt("ownWords"))?.let { field to it }
            }
            return StudentHandoffGuideNote(summary = readText(root.opt("summary")), ownWords = ownWords)
        }

        // Non-strings, blank and whitespace-only values all become null, so "  " never counts as a
        // summary.
        private fun readText(value: Any?): String? =
            (value as? String)?.trim()?.takeIf { it.isNotEmpty() }
    }
}

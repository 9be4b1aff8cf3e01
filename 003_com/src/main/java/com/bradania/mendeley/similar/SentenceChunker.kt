package com.bradania.mendeley.similar

/** Splits document text into embedding passages — sentence runs under a
 *  character budget.
 *
 *  Each passage ends at the last sentence boundary inside the budget; a run
 *  longer than the budget with no boundary cuts after the last space inside it,
 *  or at the exact budget when it holds no space.
 *
 *  "ab. cd. ef" at a 6-char budget → ["ab.", "cd.", "ef"]; forty unbroken
 *  characters at a 30-char budget → [first 30 characters, last 10].
 */
object SentenceChunker {

    fun chunks(text: String, maxChars: Int): List<String> {
        if (text.isBlank()) return emptyList()
        // A zero or negative budget means no splitting: the whole trimmed text is one passage.
        if (text.length <= maxChars || maxChars <= 0) return listOf(text.trim()) // fits the budget — one passage

        // Sentence boundaries: after any newline or CJK terminator; after . ! ?
        // only when it ends the text or is followed by a space or newline, so
        // "3.14" or "v2.0.1" are not split.
        val boundaries = mutableListOf<Int>() // exclusive end offsets of complete sentences
        for (i in text.indices) {
            when (text[i]) {
                '\n', '。', '！', '？', '．' -> boundaries += i + 1
                '.', '!', '?' -> if (i + 1 == text.length || text[i + 1] == ' ' || text[i + 1] == '\n') {
                    boundaries += i + 1
                }
            }
        }

        val result = mutableListOf<String>()
        var start = 0
        while (start < text.length) {
            var end = minOf(start + maxChars, text.length)
            if (end < text.length) {
                // The boundary must lie past start, so each passage holds at least one character
                // and the loop always advances.
                end = boundaries.lastOrNull { it in (start + 1)..end }
                    ?: run {
                        // No boundary to stop at: cut after the last space in the
                        // window, or at the exact limit when it holds no space.
                        val space = (end - 1 downTo start + 1).firstOrNull { text[it] == ' ' }
                        if (space != null) space + 1 else end
                    }
            }
            // A window of only whitespace trims to empty and is dropped. Its characters are still
            // consumed.
            text.substring(start, end).trim().takeIf { it.isNotEmpty() }?.let(result::add)
            start = end
        }
        return result
    }
}

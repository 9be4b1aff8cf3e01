package com.bradania.mendeley.reading

/**
 * One numeric in-text citation mention ("[42]", "[1-3]", "[2, 5]"), with the reference numbers
 * it denotes.
 *
 * The [range] is the mention's position in the scanned text and [text] is the matched mention.
 */
data class InTextCitation(
    val range: IntRange,
    val numbers: List<Int>,
    val text: String,
) {
    companion object {
        /**
         * Numbers have one to three digits; a mixed list like "[1, 3-5]" matches as one mention.
         */
        val PATTERN = Regex("\\[(\\d{1,3}(?:\\s*[,;]\\s*\\d{1,3}|\\s*[-\u2013\u2014]\\s*\\d{1,3})*)]")

        /**
         * Expansions larger than this are rejected instead of flooding the mention graph.
         */
        const val MAX_EXPANSION = 30

        /**
         * Every citation mention in [text], in text order, with ranges.
         *
         * Grammar limits: numbers are separated by commas or semicolons; a range uses a hyphen,
         * en dash or em dash, must be ascending and span fewer than [MAX_EXPANSION] numbers,
         * otherwise it is dropped. Mentions with no numbers or more than [MAX_EXPANSION] numbers
         * are skipped.
         */
        fun mentions(text: String): List<InTextCitation> = PATTERN.findAll(text).mapNotNull { match ->
            val inner = match.groupValues.getOrNull(1) ?: return@mapNotNull null
            // An empty result comes from a bracket whose numbers are all dropped, such as the
            // descending range "[5-2]".
            val numbers = expand(inner)
            if (numbers.isEmpty() || numbers.size > MAX_EXPANSION) null
            else InTextCitation(match.range, numbers, match.value)
        }.toList()

        fun expand(inner: String): List<Int> {
            val out = ArrayList<Int>()
            for (part in inner.split(',', ';')) {
                // A part like "1-2-3" splits into three bounds and matches neither branch, so it
                // adds nothing.
                val bounds = part.split('-', '\u2013', '\u2014').map { it.trim() }
                when (bounds.size) {
                    1 -> bounds[0].toIntOrNull()?.let { out += it }
                    2 -> {
                        val lo = bounds[0].toIntOrNull()
                        val hi = bounds[1].toIntOrNull()
                        // "[1-30]" spans 29 and expands to 30 numbers; "[1-31]" spans 30 and is
                        // dropped.
                        if (lo != null && hi != null && lo <= hi && hi - lo < MAX_EXPANSION) {
                            for (n in lo..hi) out += n
                        }
                    }
                }
            }
            // Duplicates are removed keeping first occurrence, so "[3, 1-3]" gives 3, 1, 2.
            return out.distinct()
        }
    }
}

package com.bradania.zotero.reading.citation

/**
 * A bracketed in-text citation located in the body text: `[1]`, `[1, 2]`, `[1–3]`, `[2; 5]`.
 *
 * It expands to the reference *numbers* written inside square brackets. The outer `[` `]` are
 * part of the matched span, so the whole citation token is covered by [start]..[end].
 */
data class InTextCitation(
    val start: Int,
    val end: Int,
    /** Reference numbers this citation mentions, already expanded from ranges and de-duplicated. */
    val numbers: List<Int>,
    /** The raw matched text, including brackets, e.g. `"[1-3]"`. */
    val text: String,
) {
    val length: Int get() = end - start

    companion object {
        /**
         * `[1]`, `[12]`, `[1, 2]`, `[1,2,3]`, `[1-3]`, `[2; 5; 7-9]`. Deliberately requires a digit
         * and only ASCII brackets — bracket markers like `[CLS]` or `[id]` won't match. Ranges may
         * also be written with an en-dash or em-dash, e.g. `[1–3]`.
         */
        internal const val PATTERN = """\[(\d{1,3}(?:\s*[,;]\s*\d{1,3}|\s*[-–—]\s*\d{1,3})*)\]"""

        /**
         * Largest number of references a single citation may expand to; wider ranges and
         * citations expanding to more numbers are ignored.
         */
        internal const val MAX_EXPANSION = 30

        private val regex = Regex(PATTERN)

        /** All in-text citations in [text], in document order. Overlap-free by construction. */
        fun mentions(text: String): List<InTextCitation> {
            val out = ArrayList<InTextCitation>()
            for (m in regex.findAll(text)) {
                val inner = m.groups[1]?.value ?: continue
                val numbers = expand(inner)
                // This checks the total after all parts are merged. `[1-20, 21-40]` passes the
                // per-range check twice but expands to 40 numbers, so the whole citation is
                // dropped.
                if (numbers.isEmpty() || numbers.size > MAX_EXPANSION) continue
                out += InTextCitation(
                    start = m.range.first,
                    end = m.range.last + 1,
                    numbers = numbers,
                    text = m.value,
                )
            }
            return out
        }

        /**
         * Expand the inside of a bracket — `1, 2` or `1-3` or `2; 5; 7-9` — into a de-duplicated
         * ordered list of numbers. Malformed or inverted ranges contribute nothing.
         */
        fun expand(inner: String): List<Int> {
            // The set keeps first-seen order while removing repeats, so `3, 1, 3` expands to [3,
            // 1].
            val out = LinkedHashSet<Int>()
            for (raw in inner.split(',', ';')) {
                val part = raw.trim()
                if (part.isEmpty()) continue
                // Empty pieces are dropped, so a dangling dash like `1-` reads as the single
                // number 1.
                val endpoints = part.split('-', '–', '—').map { it.trim() }.filter { it.isNotEmpty() }
                when (endpoints.size) {
                    1 -> asciiInt(endpoints[0])?.let(out::add)
                    2 -> {
                        // This `continue` skips only the current comma or semicolon part; the
                        // other parts are still read.
                        val low = asciiInt(endpoints[0]) ?: continue
                        val high = asciiInt(endpoints[1]) ?: continue
                        // An inverted range contributes nothing, and the width limit allows at
                        // most MAX_EXPANSION numbers: 1-30 yields 30 numbers, while 1-31 is
                        // skipped entirely.
                        if (low <= high && high - low < MAX_EXPANSION) out += low..high
                    }
                    else -> Unit // `1-2-3` is not a range we can read
                }
            }
            return out.toList()
        }

        // ASCII-only parse. `String.toIntOrNull()` would also accept non-Latin digits such as "१".
        internal fun asciiInt(s: String): Int? {
            // Nine digits always fit in an Int, so the toInt below cannot overflow; longer strings
            // are rejected rather than parsed.
            if (s.isEmpty() || s.length > 9) return null
            if (!s.all { it in '0'..'9' }) return null
            return s.toInt()
        }
    }
}

package com.bradania.desktop.export

/**
 * The markers that fence Bradania's notes region in a note file.
 *
 * The begin line carries an id and a hint. [merged] only replaces what's fenced, so text outside the
 * region is kept. Pure string work: no file system, no model.
 */
internal object NotesRegion {
    const val BEGIN = "<!-- bradania:begin"
    const val END = "<!-- bradania:end -->"

    /** `<!-- bradania:begin id=ke_7q3 …` → `ke_7q3`, or null when there is no closed region. */
    fun idOf(text: String): String? {
        val m = beginLine.find(text) ?: return null
        // Only a closed region counts: a begin marker with no end marker after it is ignored.
        if (text.indexOf(END, startIndex = m.range.last) < 0) return null
        return m.groupValues[1]
    }

    fun begin(id: String, hint: String): String =
        "$BEGIN id=$id — ${hint.replace("--", "—").replace("\n", " ")} -->"

    /**
     * Builds the fenced region from [body]. Without [existing] text, returns [head] followed by the
     * region; otherwise replaces the first closed region in [existing]. Returns null when [existing]
     * has no closed region.
     */
    fun merged(existing: String?, id: String, hint: String, body: String, head: String = ""): String? {
        // The body's trailing newlines are trimmed so exactly one newline sits before the end
        // marker.
        val region = begin(id, hint) + "\n" + body.trimEnd('\n') + "\n$END"
        if (existing == null) {
            return head + region + "\n"
        }
        val m = beginLine.find(existing) ?: return null
        val e = existing.indexOf(END, startIndex = m.range.last)
        if (e < 0) return null // a begin with no end is a malformed pair; never guess across it
        // Only the first region is swapped: text before its begin marker and after its end marker
        // is copied unchanged.
        return existing.substring(0, m.range.first) + region + existing.substring(e + END.length)
    }

    /**
     * The begin marker must end with --> on the same line, and the id runs up to the first
     * whitespace.
     */
    private val beginLine = Regex("""<!-- bradania:begin id=(\S+)[^\n]*-->""")
}

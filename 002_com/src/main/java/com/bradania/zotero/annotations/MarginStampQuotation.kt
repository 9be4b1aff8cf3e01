package com.bradania.zotero.annotations

/**
 * Margin stamp rows quoted inside highlighted text.
 *
 * Each row is searched on its own and removed together with its separator; fragments of a row
 * that was split by line wrapping are then removed as well.
 */
internal object MarginStampQuotation {
    const val MIN_LENGTH = 16

    /** Removes stamp rows and their separator, or null when nothing was removed from [text]. */
    fun removing(
        stamps: Collection<String>,
        text: String,
    ): String? {
        val forms = forms(stamps)
        if (forms.isEmpty()) return null
        val out = StringBuilder(text)
        var changed = false
        // Longest forms go first, so a shorter row contained in a longer one cannot split the
        // longer row before it is matched.
        for (form in forms) {
            var from = 0
            while (true) {
                val at = out.indexOf(form, from)
                if (at < 0) break
                val (delete, after) = cut(at, at + form.length, out)
                out.delete(delete, after)
                changed = true
                // The cut may also remove separators before the match, so the search resumes at
                // the new deletion start instead of skipping text.
                from = delete
            }
        }
        val records = MarginStampFragments.records(stamps, MIN_LENGTH)
        while (true) {
            // Fragments are searched on the text left after whole-row removal and repeat until no
            // piece remains.
            val rejected = MarginStampFragments.piece(records, out) ?: break
            val (delete, after) = cut(rejected.first, rejected.last + 1, out)
            out.delete(delete, after)
            changed = true
        }
        if (!changed) return null
        val result = out.toString()
        // A blank remainder becomes "", which stays distinct from null meaning nothing was
        // removed.
        return if (result.isBlank()) "" else result
    }

    /** True when [text] carries part of one of the stamp rows. */
    fun holdsPart(
        stamps: Collection<String>,
        text: String,
    ): Boolean = MarginStampFragments.piece(MarginStampFragments.records(stamps, MIN_LENGTH), text) != null

    fun downloadRecords(stamps: Collection<String>): List<String> = MarginStampFragments.downloadRecords(stamps, MIN_LENGTH)

    /** Trimmed, distinct stamp rows long enough to match, longest first. */
    internal fun forms(stamps: Collection<String>): List<String> =
        stamps
            .map { it.trim() }
            .filter { it.length >= MIN_LENGTH }
            .distinct()
            .sortedByDescending { it.length }

    /** Widens the range [at, after) so that one adjoining separator goes with the removed text. */
    private fun cut(
        at: Int,
        after: Int,
        s: CharSequence,
    ): Pair<Int, Int> {
        var delete = at
        var end = after
        // A match preceded or followed only by separators is at an edge; all separators on that
        // side go with it.
        val atStart = (0 until delete).all { isSeparator(s[it]) }
        val atEnd = (end until s.length).all { isSeparator(s[it]) }
        if (atStart || atEnd) {
            if (atStart) {
                delete = 0
                while (end < s.length && isSeparator(s[end])) end++
            }
            if (atEnd) {
                end = s.length
                while (delete > 0 && isSeparator(s[delete - 1])) delete--
            }
            return delete to end
        }
        // Not at the start, so delete is at least 1 and end is below the length.
        val before = s[delete - 1]
        val following = s[end]
        // The text is cut exactly as matched unless separators lie on both sides of it.
        if (!(isSeparator(before) && isSeparator(following))) return delete to end
        return when {
            // With a newline before and a space after, the space goes and the line break stays.
            // For example, "a\nSTAMP b" becomes "a\nb".
            isNewline(before) && !isNewline(following) -> delete to end + 1
            isNewline(following) && !isNewline(before) -> delete - 1 to end
            else -> {
                // Otherwise the following separator goes, taking a "\r\n" pair as one.
                var after = end + 1
                if (following == '\r' && after < s.length && s[after] == '\n') after++
                delete to after
            }
        }
    }

    internal fun isNewline(c: Char) = c == '\n' || c == '\r' || c == '\u2028' || c == '\u2029'

    internal fun isSeparator(c: Char) = c == ' ' || c == '\u3000' || c == '\t' || isNewline(c)
}

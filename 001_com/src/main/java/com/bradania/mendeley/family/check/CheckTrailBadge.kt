/*
 * Builds badge labels and count summaries from CheckTrailMark values, with all wording supplied by
 * the caller through Words callbacks. title describes only the first mark and folds the rest into
 * a count, while spoken joins every mark's detail line.
 */
package com.bradania.mendeley.family.check

object CheckTrailBadge {

    class Words(
        val confirmed: (String) -> String,
        val partial: (Int, Int, String) -> String,
        val more: (String, Int) -> String,
        val cited: (Int) -> String,
        val accepted: (Int) -> String,
        val rejected: (Int) -> String,
        val notFound: (Int) -> String,
        val pending: (Int) -> String,
    )

    /** Rozet etiketi; işaret yoksa null. */
    fun title(marks: List<CheckTrailMark>, words: Words): String? {
        val head = marks.firstOrNull() ?: return null
        /**
         * With three marks, more receives the first mark's name and 2.
         */
        val name = if (marks.size > 1) {
            words.more(head.manuscriptName, marks.size - 1)
        } else {
            head.manuscriptName
        }
        return if (head.isConfirmed) {
            words.confirmed(name)
        } else {
            // partial receives accepted count, then total checks, then the name.
            words.partial(head.accepted, head.checks, name)
        }
    }

    /** Tek satır sayım özeti. */
    fun detail(mark: CheckTrailMark, words: Words): String {
        // cited always comes first, even at zero; later zero counts are dropped, so checks 4 and
        // accepted 4 give two parts.
        val parts = mutableListOf(words.cited(mark.checks))
        if (mark.accepted > 0) parts.add(words.accepted(mark.accepted))
        if (mark.rejected > 0) parts.add(words.rejected(mark.rejected))
        if (mark.notFound > 0) parts.add(words.notFound(mark.notFound))
        if (mark.pending > 0) parts.add(words.pending(mark.pending))
        return parts.joinToString(" · ")
    }

    /** Konuşmada okunacak metin. */
    fun spoken(marks: List<CheckTrailMark>, words: Words): String {
        // An empty list yields an empty string.
        return marks.joinToString("; ") { m ->
            "${m.manuscriptName}: ${detail(m, words)}"
        }
    }
}

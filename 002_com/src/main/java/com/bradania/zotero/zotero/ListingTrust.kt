package com.bradania.zotero.zotero

/**
 * Decides whether a listing returned for a set of known keys can be trusted
 * to show deletions, or whether the missing keys are suspect.
 */
object ListingTrust {

    sealed class Verdict(val reasonCode: String) {
        /** Nothing is missing, or too little to be suspect. */
        object Trustworthy : Verdict("trustworthy")

        /** Keys are missing, but the listing was answered by a nearer source. */
        class AnsweredByNearer(val known: Int, val missing: Int) :
            Verdict("paired_pc_pull(missing $missing of $known)")

        /** Nothing came back although keys are known. */
        class SuspectEmpty(val known: Int) : Verdict("empty_pull(known: $known)")

        /** Only part came back and more than [MISSING_FRACTION] of the known keys are missing. */
        class SuspectTruncated(val known: Int, val returned: Int) :
            Verdict("truncated_pull($returned/$known)")

        /** Only a trustworthy listing may drive deletions. */
        val allowsDeletion: Boolean get() = this == Trustworthy

        /** Suspect verdicts hold back removals. */
        val raisesHold: Boolean get() = this is SuspectEmpty || this is SuspectTruncated
    }

    // known sets smaller than this are trusted even when keys are missing
    const val TRUST_FLOOR = 3
    const val MISSING_FRACTION = 0.5

    /**
     * [answeredByNearer] marks a listing answered by a nearer source; its
     * missing keys are reported as such instead of being judged suspect.
     */
    fun verdict(
        known: Set<String>,
        returned: Set<String>,
        answeredByNearer: Boolean = false,
    ): Verdict {
        // With no known keys nothing can be missing.
        if (known.isEmpty()) return Verdict.Trustworthy
        val missing = known.count { it !in returned }
        if (missing == 0) return Verdict.Trustworthy
        // Checked before the suspect cases, so a nearer-source listing never raises a hold, though
        // it still disallows deletion.
        if (answeredByNearer) return Verdict.AnsweredByNearer(known.size, missing)
        if (returned.isEmpty()) return Verdict.SuspectEmpty(known.size)
        // Checked after the empty case, so a small known set that comes back empty is still
        // SuspectEmpty.
        if (known.size < TRUST_FLOOR) return Verdict.Trustworthy
        // Exactly half missing still counts as trustworthy: 4 known with 2 missing gives 0.5, not
        // above MISSING_FRACTION.
        if (missing.toDouble() / known.size <= MISSING_FRACTION) return Verdict.Trustworthy
        // Example: 10 known, 6 missing gives 0.6, so truncated_pull(4/10).
        return Verdict.SuspectTruncated(known.size, known.size - missing)
    }
}

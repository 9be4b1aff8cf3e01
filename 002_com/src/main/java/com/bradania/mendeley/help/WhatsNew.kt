/*
 * Decides, with no side effects, which What's-new cards a launch shows and whether the stored
 * last-seen version should move. atLaunch compares the recorded version with the catalog's latest
 * release and gathers the cards of unseen releases. latest serves the on-demand view from the
 * newest release only. The caller persists Launch.recordNow when it is non-null and shows
 * Launch.cards when show is true.
 */
package com.bradania.mendeley.help

import com.bradania.zotero.help.WhatsNewCatalog

/**
 * Pure What's-new decisions.
 */
object WhatsNew {

    /** Per-launch cap on the number of cards shown. */
    const val MAX_CARDS = 5

    /** What this launch shows, plus the version the record advances to (null = record untouched). */
    data class Launch(val cards: List<WhatsNewCard>, val recordNow: Int?, val more: Int = 0) {
        /**
         * An empty cards list means nothing to show, even when more is nonzero.
         */
        val show: Boolean get() = cards.isNotEmpty()
    }

    /**
     * The launch decision. `lastSeen` null = first run: record `latest` silently and show nothing.
     * Otherwise the cards of every release in `(lastSeen, latest]` are collected newest-first,
     * capped at [MAX_CARDS], with `more` counting the cards left over. If no release in that range
     * has cards, the record advances to `latest`.
     */
    fun atLaunch(lastSeen: Int?, catalog: WhatsNewCatalog): Launch {
        // latest is read once, so every branch below compares against the same version.
        val latest = catalog.latest
        if (lastSeen == null) return Launch(cards = emptyList(), recordNow = latest) // first run: silent record
        // A record at or past latest is left untouched, including one ahead of the catalog.
        if (lastSeen >= latest) return Launch(cards = emptyList(), recordNow = null)
        // Only releases strictly after lastSeen count; for example lastSeen 3, latest 6 collects
        // 6, 5 and 4 newest-first.
        val unseen = catalog.releases
            .filterKeys { it in (lastSeen + 1)..latest }
            .toSortedMap(compareByDescending { it })
            .values
            .flatten()
        // Releases with no cards are skipped silently and the record advances, so the range is not
        // scanned again.
        if (unseen.isEmpty()) return Launch(cards = emptyList(), recordNow = latest)
        // take keeps the newest-first order, so the cards shown are always the newest unseen ones.
        // With three unseen cards, all three are shown and more is 0.
        val cards = unseen.take(MAX_CARDS)
        // recordNow is null while cards are shown, so the same cards come back next launch until
        // the record is advanced elsewhere; seven unseen cards give five shown and more = 2.
        return Launch(cards = cards, recordNow = null, more = (unseen.size - cards.size).coerceAtLeast(0))
    }

    /** "What's new" on demand: the newest release's cards; it never touches the record. */
    fun latest(catalog: WhatsNewCatalog): List<WhatsNewCard> =
        catalog.releases[catalog.latest].orEmpty()
}

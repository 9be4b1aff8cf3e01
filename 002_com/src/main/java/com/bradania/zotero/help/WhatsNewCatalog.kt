package com.bradania.zotero.help

import com.bradania.mendeley.help.WhatsNewCard

/**
 * The "what's new" cards grouped by the release they belong to. [latest] is the
 * highest release number in the catalogue, or 0 when it is empty. A release
 * number may repeat across blocks; the groups merge and [repeatedReleases]
 * lists such numbers.
 */
class WhatsNewCatalog(blocks: List<Pair<Int, List<WhatsNewCard>>>) {
    /**
     * Blocks sharing a release number merge in input order, so two blocks for release 3 holding
     * cards a and b give release 3 the list [a, b].
     */
    val releases = blocks.groupBy({ it.first }, { it.second }).mapValues { (_, v) -> v.flatten() }
    /**
     * Counts blocks, not cards: a release given once with empty cards never appears, one given
     * twice always does.
     */
    val repeatedReleases =
        blocks.groupingBy { it.first }.eachCount().filterValues { it > 1 }
            .keys.sorted()
    val latest = releases.keys.maxOrNull() ?: 0

    /**
     * A map key cannot repeat, so this catalogue's repeatedReleases is always empty.
     */
    constructor(releases: Map<Int, List<WhatsNewCard>>) : this(releases.toList())

    /** A catalogue keeping only the cards [keep] passes; every release stays, even when left empty. */
    fun filterCards(keep: (WhatsNewCard) -> Boolean): WhatsNewCatalog = WhatsNewCatalog(
        releases.mapValues { (_, cards) -> cards.filter(keep) },
    )
}

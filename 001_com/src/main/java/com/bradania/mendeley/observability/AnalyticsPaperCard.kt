package com.bradania.mendeley.observability

/** A paper's card was opened on [surface]. */
fun Analytics.paperCardOpened(surface: Analytics.Surface, ownMarks: Int, hasCard: Boolean) = signal(
    "PaperCard.opened",
    mapOf(
        "surface" to surface.wire,
        // The own marks travel as a band, not as the exact count.
        "own" to UsageMeter.Band.count(ownMarks),
        "card" to if (hasCard) "1" else "0",
    ),
)

/**
 * The card's own-marks row was opened on [surface].
 */
fun Analytics.paperCardOwnMarkOpened(surface: Analytics.Surface) = signal(
    "PaperCard.ownMarkOpened",
    mapOf("surface" to surface.wire),
)

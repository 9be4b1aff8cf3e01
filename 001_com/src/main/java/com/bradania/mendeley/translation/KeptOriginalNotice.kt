/*
 * Gates a one-time notice about units left in the original language. next asks
 * TranslationPageOverlayLayout for the kept count and returns it only on the first nonzero pass;
 * reset rearms the notice. A single instance carries this state from one pass to the next.
 */
package com.bradania.mendeley.translation


/**
 * Reports how much of the overlay was kept in the original language, at most once until
 * [reset] is called, and never when nothing was kept.
 */
class KeptOriginalNotice {
    /**
     * True once a nonzero count has been returned; only reset clears it.
     */
    private var placeSaid = false

    /**
     * The kept count, or null when this pass reports nothing: nothing was kept, or the count
     * has already been reported.
     */
    fun next(overlay: TranslationOverlay, unitsInFront: List<String>): Int? {
        val placed = TranslationPageOverlayLayout.placeKeptCount(overlay.placeWithheld, unitsInFront)
        // The count is computed before the check, but a repeat report or a zero count still
        // returns null and leaves placeSaid as it was.
        if (placeSaid || placed == 0) return null
        // Set only on a nonzero report, so passes that kept nothing do not use up the single
        // notice.
        placeSaid = true
        return placed
    }

    /** Lets the next pass report again. */
    fun reset() {
        placeSaid = false
    }
}

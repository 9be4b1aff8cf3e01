package com.bradania.mendeley.ai

/**
 * Rules for whether the card is offered and when it is made, apart from the
 * screen so that they can be tested. Times are epoch seconds.
 */
object PaperCardAvailability {

    /** Whether the card entry is shown at all: there is a card, or one can be made. */
    fun entryShown(hasCard: Boolean, modelOffered: Boolean, canRead: Boolean): Boolean =
        hasCard || offersMake(hasCard, modelOffered, canRead)

    /** The "Make" action: no card yet, a model offered and the paper readable. */
    fun offersMake(hasCard: Boolean, modelOffered: Boolean, canRead: Boolean): Boolean =
        !hasCard && modelOffered && canRead

    /** Making again: a card exists, a model offered and the paper readable. */
    fun offersRemake(hasCard: Boolean, modelOffered: Boolean, canRead: Boolean): Boolean =
        hasCard && modelOffered && canRead

    /** Whether to show the note that handwriting is not shared with the model. */
    fun showsUnshared(handwritingShared: Boolean): Boolean = !handwritingShared

    /**
     * The moment to record for a new card.
     *
     * Now, or one second past the previous card when that one is not earlier,
     * so cards made in quick succession keep their order.
     */
    fun madeAt(nowEpochSeconds: Long, previousEpochSeconds: Long?): Long =
        if (previousEpochSeconds == null || previousEpochSeconds < nowEpochSeconds) nowEpochSeconds
        else previousEpochSeconds + 1
}

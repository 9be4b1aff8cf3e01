package com.bradania.mendeley.billing

import com.bradania.mendeley.observability.Analytics.PaywallGate
import com.bradania.mendeley.observability.Analytics.PaywallPaper

/**
 * The purchase CTAs on the paywalls, in the order the wall's lead decides:
 * trial first where the wall keeps the reader going, otherwise
 * [EDITION_ORDER].
 */
object PurchaseButtons {
    /** The default order: buy first. */
    val EDITION_ORDER = Order.BUY_FIRST

    /** The default order, for a surface without a lead. */
    fun order(): Order = EDITION_ORDER

    enum class Order { TRIAL_FIRST, BUY_FIRST }
    enum class Button { TRIAL, BUY }

    /** What brought the user to the wall, beyond the blocked thing. */
    enum class GateLead { SECOND_PAPER, SETTINGS, PAPER_FOURTH }

    /** Whether [lead] keeps the reader going (the second or fourth paper). */
    fun keepsGoing(lead: GateLead?): Boolean =
        lead == GateLead.SECOND_PAPER || lead == GateLead.PAPER_FOURTH

    /** Trial first behind a lead that keeps going, otherwise [order]. */
    fun order(gate: PaywallGate?, paper: PaywallPaper? = null): Order =
        if (keepsGoing(lead(gate, paper))) Order.TRIAL_FIRST else order()

    /** The lead a paywall shows with (see [GateLead]); the fourth paper wins
     *  over the gate. */
    fun lead(gate: PaywallGate?, paper: PaywallPaper? = null): GateLead? = when {
        // The paper check comes first, so a fourth-paper wall gets PAPER_FOURTH whatever its gate.
        paper == PaywallPaper.FOURTH -> GateLead.PAPER_FOURTH
        gate == PaywallGate.SECOND_PAPER -> GateLead.SECOND_PAPER
        // SETTINGS yields a lead that does not keep going, so that wall falls back to the default
        // buy-first order.
        gate == PaywallGate.SETTINGS -> GateLead.SETTINGS
        else -> null
    }

    /** The row in [order]; the caller renders each [Button]'s content, so
     *  only the placement is decided here. */
    fun buttons(order: Order = order()): List<Button> = when (order) {
        // Both orders hold the same two buttons; only their placement differs.
        Order.TRIAL_FIRST -> listOf(Button.TRIAL, Button.BUY)
        Order.BUY_FIRST -> listOf(Button.BUY, Button.TRIAL)
    }
}

/*
 * Turns the edition's purchaseButtonsOrder into the paywall's button list, so buttons() always
 * returns TRIAL and BUY, in the order the edition sets.
 */
package com.bradania.zotero.billing

import com.bradania.zotero.edition.BradaniaEdition

/**
 * Which button leads in the paywall.
 */
object PurchaseButtons {

    enum class Order {
        TRIAL_FIRST,
        BUY_FIRST;
    }

    fun order(edition: BradaniaEdition = BradaniaEdition.current): Order = edition.purchaseButtonsOrder

    enum class Button {
        TRIAL, BUY
    }

    /**
     * The order decides only which of the two buttons comes first.
     */
    fun buttons(order: Order = order()): List<Button> = when (order) {
        Order.TRIAL_FIRST -> listOf(Button.TRIAL, Button.BUY)
        Order.BUY_FIRST -> listOf(Button.BUY, Button.TRIAL)
    }
}

package com.bradania.desktop.ui

import com.bradania.mendeley.billing.BillingStore

/** The buy action: the upgrade purchase when [showsUpgrade] is set, else the
 *  primary purchase. */
suspend fun buyAction(showsUpgrade: Boolean) {
    // Exactly one purchase path runs per call, chosen only by the flag.
    if (showsUpgrade) BillingStore.buyUpgrade() else BillingStore.buy()
}

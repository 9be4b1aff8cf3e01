package com.bradania.desktop.ui

import com.bradania.zotero.billing.BillingStore

/** Buy from the paywall dialog: the upgrade when the upgrade variant is showing, the plain purchase otherwise. */
internal suspend fun buyFromDialog(showsUpgrade: Boolean) {
    // The flag alone decides which purchase runs; nothing else is checked here.
    if (showsUpgrade) BillingStore.buyUpgrade() else BillingStore.buy()
}

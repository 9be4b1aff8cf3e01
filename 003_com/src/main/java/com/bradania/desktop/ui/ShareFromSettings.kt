package com.bradania.desktop.ui

import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.mendeley.MendeleyAccount

/** The share settings action: shares the offer's source with the given account through the billing store. */
internal suspend fun shareFromSettings(offer: BillingStore.ShareOffer, account: MendeleyAccount) {
    // Only the offer's source id and the account id are passed on to the billing store.
    BillingStore.share(offer.sourceId, account.id)
}

package com.bradania.desktop.ui

import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.zotero.ZoteroAccount

/** Share the [offer] with the [account] ([BillingStore.share]). */
suspend fun shareOffer(offer: BillingStore.ShareOffer, account: ZoteroAccount) {
    // Only the offer's sourceId and the account's id reach the store, not the whole objects.
    BillingStore.share(offer.sourceId, account.id)
}

package com.bradania.zotero.billing

/**
 * Starts a trial for account [id] with a token for that account, keeps the answer for [id] and
 * then adopts the freshly resolved store state.
 */
internal suspend fun startTrialFor(id: String) {
    // The answer is kept for id before the store resolves again, so the resolved state can include
    // it.
    BillingStore.adoptAnswer(id, BillingStore.withToken(id) { startTrialClaim(it) })
    BillingStore.adopt(BillingStore.resolve())
}

package com.bradania.mendeley.billing

/**
 * Claims a trial under the account's token, adopts the answer for that
 * account, then adopts the freshly resolved state.
 */
internal suspend fun startTrialBody(id: String) {
    // A failure in the token or the claim leaves both adopt steps unrun.
    val answer = BillingStore.withToken(id) { token -> BillingStore.client.claimTrial(token) }
    BillingStore.adoptAnswer(id, answer)
    // Runs after adoptAnswer so the resolved state can see that account's answer.
    BillingStore.adopt(BillingStore.resolve())
}

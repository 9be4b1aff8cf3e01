package com.bradania.zotero.billing

import com.bradania.zotero.billing.DesktopEntitlementClient.Answer

/**
 * Carries a [EmailAccountCarry.TrialClaim] over to the server with a token for the
 * claim's account and returns the server's answer.
 */
internal suspend fun carryClaimWithToken(claim: EmailAccountCarry.TrialClaim): Answer =
    BillingStore.withToken(claim.accountId) { key -> claimTrialForAccount(claim, key) }

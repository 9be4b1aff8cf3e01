package com.bradania.zotero.billing

import com.bradania.zotero.billing.DesktopEntitlementClient.AccountKey
import com.bradania.zotero.billing.DesktopEntitlementClient.Answer

/**
 * Claims the trial for the given account key, using the start time recorded in [claim].
 */
internal suspend fun claimTrialForAccount(
    claim: EmailAccountCarry.TrialClaim,
    key: AccountKey,
): Answer = BillingStore.client.claimTrial(key, claim.startMillis)

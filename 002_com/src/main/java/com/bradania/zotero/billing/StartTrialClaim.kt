package com.bradania.zotero.billing

import com.bradania.zotero.billing.DesktopEntitlementClient.AccountKey
import com.bradania.zotero.billing.DesktopEntitlementClient.Answer

/** Claims the trial using the locally recorded trial start time. */
internal suspend fun startTrialClaim(key: AccountKey): Answer =
    BillingStore.client.claimTrial(key, TrialClock.trialStartedAt)

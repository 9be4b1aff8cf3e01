package com.bradania.mendeley.billing

/** Run [BillingStore.withTokens] for the session's user and [libraryId] with the share call. */
private fun billingStoreCarryBetweenEmailAndLibraryCarried1(email: BradaniaAccount.Session, libraryId: String): suspend () -> DesktopEntitlementClient.Answer = { BillingStore.withTokens(email.userId, libraryId, billingStoreCarryBetweenEmailAndLibraryCarried111) }

package com.bradania.mendeley.billing

/** The sign-in bearer for a hosted session. */
private fun billingStoreBearerOf21(session: BradaniaAccount.Session): BillingStore.Bearer = { session.token }

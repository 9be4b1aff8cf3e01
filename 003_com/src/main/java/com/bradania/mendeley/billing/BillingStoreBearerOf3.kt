/*
 * Supplies a bearer that asks the Mendeley client for its token on every call.
 */
package com.bradania.mendeley.billing

import com.bradania.mendeley.mendeley.MendeleyClient

private fun billingStoreBearerOf3(mendeley: MendeleyClient): BillingStore.Bearer = { mendeley.bearerToken() }

/*
 * Supplies a bearer that passes forceRefresh = true to the Mendeley client's token lookup on every
 * call.
 */
package com.bradania.mendeley.billing

import com.bradania.mendeley.mendeley.MendeleyClient

private fun billingStoreBearerOf4(mendeley: MendeleyClient): BillingStore.Bearer = { mendeley.bearerToken(forceRefresh = true) }

/*
 * Checks a family code for a payer by running BillingStoreCheckFamilyCheck under
 * BillingStore.withToken with the payer's id.
 */
package com.bradania.mendeley.billing

import com.bradania.mendeley.family.FamilyAnswer

private class BillingStoreCheckFamily(
    private val payer: String,
    private val code: String,
) : suspend () -> FamilyAnswer {
    override suspend fun invoke(): FamilyAnswer =
        BillingStore.withToken(payer, BillingStoreCheckFamilyCheck(payer, code)::invoke)
}

/*
 * Makes the same request as BillingStoreCheckFamilyCheck, sending the token and
 * BillingStore.familyProofs(payer, code) to the family server's check.
 */
package com.bradania.mendeley.billing

import com.bradania.mendeley.family.FamilyAnswer

internal class BillingStoreEnterFamilyCheck(
    private val payer: String,
    private val code: String,
) : suspend (String) -> FamilyAnswer {
    override suspend fun invoke(token: String): FamilyAnswer =
        BillingStore.familyServer.check(token, BillingStore.familyProofs(payer, code))
}

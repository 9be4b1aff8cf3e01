/*
 * Sends the token, together with proofs that BillingStore.familyProofs builds from the payer and
 * code, to the family server's check.
 */
package com.bradania.mendeley.billing

import com.bradania.mendeley.family.FamilyAnswer

internal class BillingStoreCheckFamilyCheck(
    private val payer: String,
    private val code: String,
) : suspend (String) -> FamilyAnswer {
    override suspend fun invoke(token: String) =
        BillingStore.familyServer.check(token, BillingStore.familyProofs(payer, code))
}

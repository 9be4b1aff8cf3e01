package com.bradania.mendeley.billing

import com.bradania.mendeley.family.FamilyAnswer

/** Redeem a family-plan access code, checked with the payer's token. */
private object BillingStoreEnterFamilyCode : suspend (String, String) -> FamilyAnswer {
    /**
     * The payer's token is fetched first; the code check runs under that token, never under the
     * caller's own.
     */
    override suspend fun invoke(payer: String, code: String): FamilyAnswer =
        BillingStore.withToken(payer, BillingStoreEnterFamilyCheck(payer, code)::invoke)
}

package com.bradania.mendeley.billing

import com.bradania.mendeley.family.FamilyServer

/**
 * Issues a family code from the family server under the account's token.
 */
internal suspend fun issueFamilyCodeBody(id: String): FamilyServer.IssuedCode =
    BillingStore.withToken(id) { token -> BillingStore.familyServer.issueCode(token) }

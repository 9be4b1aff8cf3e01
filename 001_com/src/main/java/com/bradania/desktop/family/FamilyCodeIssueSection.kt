package com.bradania.desktop.family

import androidx.compose.runtime.MutableState
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.family.FamilyServer

/**
 * Requests a Family code from the billing store; a null answer marks the attempt as failed.
 */
internal suspend fun issueFamilyCodeSection(
    issued: MutableState<FamilyServer.IssuedCode?>,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // The issued value is read back so the failed flag always matches it. A null value sets
    // failed.
    issued.value = BillingStore.issueFamilyCode()
    failed.value = issued.value == null
    busy.value = false
}

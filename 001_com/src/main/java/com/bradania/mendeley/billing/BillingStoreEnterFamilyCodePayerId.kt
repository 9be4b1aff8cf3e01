/*
 * Returns BillingStore.payerId() unchanged, so the result may be null.
 */
package com.bradania.mendeley.billing

private object BillingStoreEnterFamilyCodePayerId : () -> String? {
    override fun invoke(): String? = BillingStore.payerId()
}

/*
 * Starts a trial through BillingStore and returns no result to the caller.
 */
package com.bradania.desktop.ui

import com.bradania.mendeley.billing.BillingStore

suspend fun startTrialAction() {
    BillingStore.startTrial()
}

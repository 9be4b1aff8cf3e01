package com.bradania.desktop.ui

import com.bradania.zotero.billing.BillingStore

/** Cancel the pending billing wait ([BillingStore.cancelWaiting]). */
fun cancelBillingWaiting() {
    // Delegates directly; any waiting state lives only in BillingStore.
    BillingStore.cancelWaiting()
}

/*
 * Delegates to BillingStore.syncIfStale without using the library it extends.
 */
package com.bradania.desktop.library

import com.bradania.mendeley.billing.BillingStore

private suspend fun DesktopLibrary.fetchBillingSync() {
    BillingStore.syncIfStale()
}

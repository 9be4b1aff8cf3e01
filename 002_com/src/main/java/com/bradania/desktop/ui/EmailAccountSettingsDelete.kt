package com.bradania.desktop.ui

import com.bradania.zotero.billing.EmailSignIn

/** Deletes the email account. */
suspend fun emailAccountSettingsDelete() {
    // Suspends until deletion completes; failures propagate to the caller.
    EmailSignIn.deleteAccount()
}

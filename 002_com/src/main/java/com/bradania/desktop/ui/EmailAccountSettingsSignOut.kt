package com.bradania.desktop.ui

import com.bradania.zotero.billing.EmailSignIn

/** Signs out of the email account. */
suspend fun emailAccountSettingsSignOut() {
    // Suspends until sign-out completes; errors propagate to the caller.
    EmailSignIn.signOut()
}

package com.bradania.desktop.ui

import com.bradania.zotero.billing.EmailSignIn

/** Re-sends the sign-in code. */
suspend fun emailSignInFormResend() {
    // Resend takes no input; it reuses whatever the sign-in flow holds.
    EmailSignIn.resend()
}

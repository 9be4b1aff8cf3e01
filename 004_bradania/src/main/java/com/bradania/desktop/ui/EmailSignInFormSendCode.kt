package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState
import com.bradania.zotero.billing.EmailSignIn

/** Sends a sign-in code to the entered address. */
suspend fun emailSignInFormSendCode(addressDelegate: MutableState<String>) {
    // Sends whatever address the field holds now, unvalidated here.
    EmailSignIn.sendCode(addressDelegate.value)
}

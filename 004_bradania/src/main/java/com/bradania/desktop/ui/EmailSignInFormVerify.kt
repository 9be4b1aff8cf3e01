package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState
import com.bradania.zotero.billing.EmailSignIn

/** Submits the entered code for verification. */
suspend fun emailSignInFormVerify(codeDelegate: MutableState<String>) {
    // Reads the code at call time, so the current field text is sent.
    EmailSignIn.verify(codeDelegate.value)
}

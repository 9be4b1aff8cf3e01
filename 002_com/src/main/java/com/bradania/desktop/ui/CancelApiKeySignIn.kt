/*
 * Wraps the session's API-key sign-in cancellation as a no-argument callback.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.session.AppSession

private class CancelApiKeySignIn(private val session: AppSession) : () -> Unit {
    override fun invoke() = session.cancelApiKeySignIn()
}

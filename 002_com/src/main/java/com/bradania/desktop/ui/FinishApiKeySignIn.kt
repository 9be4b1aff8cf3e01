package com.bradania.desktop.ui

import com.bradania.desktop.session.AppSession

/** Finishes the API-key sign-in on the session. */
private class FinishApiKeySignIn(private val session: AppSession) : () -> Unit {
    /**
     * Runs on each invocation; holds no state beyond the session it was given.
     */
    override fun invoke() = session.finishApiKeySignIn()
}

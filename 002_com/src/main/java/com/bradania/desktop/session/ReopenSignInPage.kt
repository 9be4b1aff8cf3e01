package com.bradania.desktop.session

import android.util.Log

import java.util.concurrent.CancellationException

/**
 * Opens the sign-in page again in the browser. Best-effort: a failure to open is only logged.
 *
 * @return unit. The page opens in the browser as a side effect, or the failure is logged.
 * @throws CancellationException when the caller cancels — always rethrown.
 */
internal class ReopenSignInPage(
    private val page: AppSession.OpenedPage,
    private val session: AppSession,
) {
    suspend fun reopen() {
        try {
            // Reuses the opened page's own URL and the session's browser opener, so the same
            // sign-in is shown again.
            page.signIn.openPage(page.url, session.openBrowser)
        } catch (ce: CancellationException) {
            // Cancellation must propagate so the caller's scope stops; the general catch below
            // would otherwise swallow it.
            throw ce
        } catch (e: Exception) {
            // Only the exception's class name is logged, keeping the message text out of the log.
            Log.w("BradaniaSession", "could not open the sign-in page again: ${e::class.simpleName}")
        }
    }
}

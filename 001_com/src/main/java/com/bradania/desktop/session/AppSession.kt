package com.bradania.desktop.session

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.auth.LoopbackSignIn
import com.bradania.desktop.auth.browse
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.mendeley.OAuthCallback
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.Observability
import java.net.BindException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

class AppSession(
    private val scope: CoroutineScope,
    internal val authorize: suspend (onAuthorizeUrl: (String) -> Unit) -> OAuthCallback = {
        // The session opens the page itself (openBrowser below), so the sign-in does not open it again.
        LoopbackSignIn().authorize(it, openBrowser = {})
    },
    internal val exchange: (suspend (String) -> Unit)? = null,
    internal val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val openBrowser: (String) -> Unit = { browse(it) },
) {
    internal val context = DesktopPlatform.context

    var signInPhase by mutableStateOf<SignInPhase?>(null)
        internal set

    val signingIn: Boolean
        get() = signInPhase != null

    var signInFailure by mutableStateOf<Analytics.FailureReason?>(null)
        internal set
    var portInUse by mutableStateOf(false)
        internal set
    var problemDetail by mutableStateOf<String?>(null)
        internal set

    // The sign-in page of the current attempt, kept so it can be opened again.
    internal var pageUrl: String? = null

    private var signInJob: Job? = null

    // Bumped for every sign-in attempt. A run whose number no longer matches has been superseded and stops
    // instead of touching the state of the newer attempt.
    @Volatile
    internal var attempt = 0

    fun isSignedIn(): Boolean = AccountStore.activeId?.let { AccountStore.tokens(it) != null } ?: false

    fun signIn(
        origin: Analytics.SignInOrigin,
        onSignedIn: () -> Unit = {},
        onEnded: (Analytics.FailureReason) -> Unit = {},
    ) {
        // One sign-in at a time. The second tap returns before it has changed anything.
        if (signingIn) return

        val fromOnboarding = origin == Analytics.SignInOrigin.ONBOARDING
        signInFailure = null
        portInUse = false
        problemDetail = null
        attempt += 1
        val attemptNumber = attempt
        pageUrl = null
        signInPhase = SignInPhase.OPENING

        if (fromOnboarding) {
            Observability.noteOnboardingHandedToSignIn()
        }

        // The previous attempt is waited on inside the new job; the ATOMIC start makes sure that job runs
        // even if it is cancelled before it gets going.
        val previous = signInJob
        // The new job cancels and joins the previous one before authorizing, so two runs never
        // overlap on the loopback sign-in.
        signInJob = scope.launch(start = CoroutineStart.ATOMIC) {
            var stage = Stage.BROWSER
            try {
                previous?.cancelAndJoin()
                val callback = authorize { authorizeUrl ->
                    if (attemptNumber == attempt) {
                        pageUrl = authorizeUrl
                        signInPhase = SignInPhase.IN_BROWSER
                        openBrowser(authorizeUrl)
                    }
                }
                // A cancelSignIn or newer attempt may have bumped nothing yet still superseded
                // this run; checking the number keeps a stale callback from driving the current
                // state.
                if (attemptNumber != attempt) return@launch

                stage = Stage.TOKEN
                signInPhase = SignInPhase.FINISHING
                // With no exchange given, the code is redeemed through MendeleyClient, which
                // stores the signed-in account.
                val code = when (callback) {
                    is OAuthCallback.Code -> callback.code
                    // A refused or unreadable answer ends the attempt as a cancel or an auth
                    // failure, with nothing to exchange.
                    OAuthCallback.Denied, OAuthCallback.Invalid -> {
                        val reason = if (callback == OAuthCallback.Denied) Analytics.FailureReason.CANCELLED
                            else Analytics.FailureReason.AUTH
                        signInFailure = reason
                        onEnded(reason)
                        return@launch
                    }
                }
                exchange?.invoke(code) ?: MendeleyClient(context).exchangeCode(code)
                if (attemptNumber != attempt) return@launch

                stage = Stage.ENTITLEMENTS
                BillingStore.refreshLocal()
                onSignedIn()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A BindException means the loopback port could not be taken, which gets its own
                // flag and reason instead of a problem detail.
                val reason = if (error is BindException) {
                    portInUse = true
                    Analytics.FailureReason.PORT_IN_USE
                } else {
                    // Only the stage and exception class are recorded, for example "token:
                    // IOException", never the message.
                    problemDetail = "${stage.wire}: ${error::class.simpleName}"
                    Analytics.FailureReason.PROBLEM
                }
                signInFailure = reason
                onEnded(reason)
            } finally {
                // Only if no newer attempt has started since.
                if (attemptNumber == attempt) signInPhase = null
            }
        }
    }

    // The phase is cleared at once so the UI stops showing progress without waiting for the job's
    // finally block.
    fun cancelSignIn() {
        signInJob?.cancel()
        signInPhase = null
    }

    /**
     * Opens the sign-in page of the current attempt in the browser again.
     */
    fun reopenSignInPage() {
        // Does nothing until the browser page of the current attempt is known.
        val url = pageUrl ?: return
        scope.launch {
            try {
                LoopbackSignIn().openPage(url, openBrowser)
            } catch (error: Exception) {
                // A cancelled scope must still cancel this coroutine, so cancellation passes
                // through while other failures are only logged.
                if (error is CancellationException) throw error
                Log.w(TAG, "could not open the sign-in page again: ${error::class.simpleName}")
            }
        }
    }

    fun switchTo(accountId: String): Boolean {
        val switched = AccountStore.switchTo(accountId)
        // Entitlements are refreshed only when the active account actually changed.
        if (switched) BillingStore.refreshLocal()
        return switched
    }

    fun signOut(accountId: String, deleteData: Boolean) {
        AccountStore.signOut(context, accountId, deleteData)
        if (deleteData) {
            // Also removes what the desktop app kept for this account on this machine.
            DesktopAccountData.delete(context, accountId)
        }
        // Billing state is dropped whether or not the local data is deleted.
        BillingStore.forget(accountId)
    }

    enum class SignInPhase { OPENING, IN_BROWSER, FINISHING }

    internal enum class Stage(val wire: String) {
        BROWSER("browser"),
        TOKEN("token"),
        ENTITLEMENTS("entitlements"),
    }

    private companion object {
        const val TAG = "BradaniaSession"
    }
}

package com.bradania.desktop.session

import android.content.Context
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.desktop.auth.LoopbackSignIn
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyApiException
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.mendeley.OAuthCallback
import com.bradania.mendeley.mendeley.SignInFailure
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.Analytics.FailureReason
import com.bradania.mendeley.observability.Analytics.SignInOrigin
import com.bradania.mendeley.observability.Observability

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

/**
 * The account-lifecycle state shared between the setup wizard and the authenticated shell:
 * whether an account is signed in, and the in-flight web sign-in.
 *
 * Everything it depends on is an injectable seam ([authorize], [exchange], [clock]) so the flow
 * is testable without a browser or the network.
 */
internal class AppSession(
    /** The scope the sign-in runs on. */
    private val scope: CoroutineScope,
    /** Drives the browser authorization; the default is the loopback sign-in. */
    private val authorize: suspend (onCodeIssued: () -> Unit) -> OAuthCallback =
        { onCodeIssued -> LoopbackSignIn.authorize(onCodeIssued) },
    /** Exchanges the code. Null routes through [MendeleyClient]. */
    private val exchange: (suspend (String) -> Unit)? = null,
    /** Monotonic millis, for timing the web step. */
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private val context = DesktopPlatform.context

    /** Tokens exist for the active account. */
    val isSignedIn: Boolean
        get() = AccountStore.activeId?.let(AccountStore::tokens) != null

    /** A web sign-in is in flight (browser open / code being exchanged). */
    var signingIn by mutableStateOf(false)
        private set

    /** The last failed sign-in's reason when [SignInFailure.shows] it; null otherwise. */
    var signInFailure by mutableStateOf<FailureReason?>(null)
        private set

    /** True when the loopback port was taken. */
    var portInUse by mutableStateOf(false)
        private set

    /**
     * The failed sign-in's detail line (the failed step, the exception class and the HTTP status,
     * if any). Null outside of a failure.
     */
    var problemDetail by mutableStateOf<String?>(null)
        private set

    private var signInJob: Job? = null

    /** Counts attempts, so only the latest attempt's job writes the shared sign-in state. */
    private var attempt = 0

    /**
     * Signs into Mendeley: [authorize] obtains the authorization code, which is exchanged via
     * [exchange] or [MendeleyClient], and the entitlements are then refreshed. Failure and
     * cancellation are classified into [signInFailure] / [portInUse] / [problemDetail].
     *
     * Runs under [scope], so [cancelSignIn] can end the sign-in.
     */
    fun signIn(
        origin: SignInOrigin,
        onSignedIn: () -> Unit = {},
        onEnded: (FailureReason?) -> Unit = {},
    ) {
        // A second call while a sign-in is in flight is ignored, so only one job owns signInJob
        // and the loopback flow at a time.
        if (signingIn) return
        val fromOnboarding = origin == SignInOrigin.ONBOARDING
        val thisAttempt = ++attempt
        // The previous attempt's failure state is cleared before the flag goes up, so the UI never
        // shows a stale error beside a new attempt.
        signInFailure = null
        portInUse = false
        problemDetail = null
        signingIn = true
        if (fromOnboarding) Observability.noteOnboardingHandedToSignIn()
        // ATOMIC means the body starts even if the scope or job is cancelled first, so the finally
        // block always runs: signingIn is reset and onEnded fires exactly once per attempt.
        signInJob = scope.launch(start = CoroutineStart.ATOMIC) {
            var webStartedAt: Long? = null
            var webPageMs: Long? = null
            var failure: FailureReason? = null
            // Names the credential step that faulted — token exchange vs. entitlements refresh —
            // for the failed-sign-in detail line (see [problemDetail]).
            var step = "browser"
            // The first call wins, so later calls keep the original duration. It stays null when
            // the browser page never started, because onCodeIssued was not invoked.
            fun pageEnded() {
                if (webPageMs == null) webPageMs = webStartedAt?.let { clock() - it }
            }
            try {
                when (val cb = authorize { webStartedAt = clock() }) {
                    is OAuthCallback.Code -> {
                        pageEnded()
                        step = "token"
                        exchange?.invoke(cb.code) ?: MendeleyClient(context).exchangeCode(cb.code)
                        // Set before the analytics and billing calls, so a failure in refreshLocal
                        // or sync is reported as "entitlements" rather than "token".
                        step = "entitlements"
                        Analytics.authSignedIn(origin, webPageMs)
                        BillingStore.refreshLocal()
                        BillingStore.sync()
                        onSignedIn()
                    }
                    OAuthCallback.Denied -> { pageEnded(); failure = FailureReason.CANCELLED }
                    OAuthCallback.Invalid -> { pageEnded(); failure = FailureReason.AUTH }
                }
            } catch (_: LoopbackSignIn.PortInUse) {
                portInUse = true; failure = FailureReason.UNKNOWN
            } catch (_: TimeoutCancellationException) {
                failure = FailureReason.CANCELLED
            } catch (e: CancellationException) {
                // Rethrown so that cancellation keeps propagating to the scope after it has been
                // recorded.
                pageEnded(); failure = FailureReason.CANCELLED; throw e
            } catch (e: Exception) {
                pageEnded()
                val status = (e as? MendeleyApiException)?.code
                // Detail line: the failed step, the exception class and the HTTP status, if any.
                problemDetail = listOfNotNull(step, e::class.simpleName, status?.let { "HTTP $it" })
                    .joinToString(" / ")
                Log.w(TAG, "sign-in failed: $problemDetail", e)
                failure = Analytics.classify(e)
            } finally {
                // Only failures that SignInFailure.shows are surfaced to the UI, but every failure
                // is still reported to analytics on the next line.
                if (thisAttempt == attempt) signInFailure = failure?.takeIf { SignInFailure.shows(it) }
                failure?.let { Analytics.authFailed(it, origin, webPageMs) }
                // Once per attempt, also when the ATOMIC-launched job is cancelled.
                if (fromOnboarding) Observability.noteOnboardingSignInEnded(failure, webPageMs)
                onEnded(failure)
                // Cleared last, so observers see the final failure state before the in-flight flag
                // drops; left alone when a newer attempt owns it.
                if (thisAttempt == attempt) signingIn = false
            }
        }
    }

    /** Stops an in-flight sign-in. */
    fun cancelSignIn() {
        signInJob?.cancel()
        // Cleared at once for the UI. The job's finally clears it again when it unwinds, unless a
        // newer attempt has started.
        signingIn = false
    }

    /** Switches the active account, then refreshes the entitlement snapshot for it. */
    fun switchTo(accountId: String): Boolean {
        val switched = AccountStore.switchTo(accountId)
        // The entitlement snapshot is refreshed only when the switch actually happened.
        if (switched) BillingStore.refreshLocal()
        return switched
    }

    /** Signs an account out; [deleteData] also deletes its local data. */
    fun signOut(accountId: String, deleteData: Boolean) {
        AccountStore.signOut(context, accountId, deleteData)
        // Local data is deleted after the account store has signed the account out.
        if (deleteData) DesktopAccountData.delete(context, accountId)
        BillingStore.forget(accountId)
    }

    private companion object {
        const val TAG = "BradaniaSession"
    }
}

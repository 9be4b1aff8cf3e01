package com.bradania.desktop.session

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.auth.LoopbackSignIn
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Analytics.FailureReason
import com.bradania.zotero.observability.Analytics.SignInOrigin
import com.bradania.zotero.observability.Observability
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.SignInFailure
import com.bradania.zotero.zotero.ZoteroApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

/**
 * The desktop app's signed-in session, signing in through the loopback OAuth flow.
 * Account persistence and billing come from the shared `com.bradania.zotero` module.
 */
class AppSession(
    private val scope: CoroutineScope,
    private val newSignIn: () -> LoopbackSignIn = { LoopbackSignIn() },
    private val openBrowser: (String) -> Unit = ::openBrowserInDefault,
) {
    private val context: Context = DesktopPlatform.context

    /** A sign-in is in flight. */
    var signingIn by mutableStateOf(false)
        private set

    /** Set when the last sign-in failed with a reason worth showing. */
    var signInFailure by mutableStateOf<FailureReason?>(null)
        private set

    /** Set when sign-in failed because the browser never delivered the callback. */
    var callbackUnavailable by mutableStateOf(false)
        private set

    /**
     * The finer-grained cause of the last failure — which step died. Reset to null
     * when a new attempt starts.
     */
    var problemDetail by mutableStateOf<String?>(null)
        private set

    /** The running flow, so [cancelSignIn] can stop it. */
    private var signInJob: Job? = null

    /** Counts attempts, so only the latest attempt's job writes the shared sign-in state. */
    private var attempt = 0

    /** True when the active account has tokens. */
    val isSignedIn: Boolean get() = AccountStore.activeId?.let { AccountStore.tokens(it) } != null

    /**
     * Starts a loopback sign-in in [scope]. [onSignedIn] runs on success; [onEnded] runs
     * once per attempt with the failure reason, or null when there was none.
     */
    fun signIn(
        origin: SignInOrigin,
        onSignedIn: () -> Unit = {},
        onEnded: (FailureReason?) -> Unit = {},
    ) {
        // Ignores a second call while one attempt is in flight, so only one job is ever tracked in
        // signInJob.
        if (signingIn) return
        val fromOnboarding = origin == SignInOrigin.ONBOARDING
        val thisAttempt = ++attempt
        signInFailure = null
        callbackUnavailable = false
        problemDetail = null
        signingIn = true
        if (fromOnboarding) Observability.noteOnboardingHandedToSignIn()

        // CoroutineStart.ATOMIC means the body starts even if the job is cancelled before it runs,
        // so the finally block still clears signingIn and calls onEnded exactly once.
        signInJob = scope.launch(start = CoroutineStart.ATOMIC) {
            var failure: FailureReason? = null
            var stage = "browser"
            val signIn = newSignIn()
            try {
                val outcome = signIn.authorize(openBrowser)
                when (outcome) {
                    is LoopbackSignIn.Outcome.SignedIn -> {
                        AccountStore.upsert(outcome.credentials)
                        // From here on, a failure is reported against "entitlements" even though
                        // the account is already stored.
                        stage = "entitlements"
                        Analytics.authSignedIn(origin, signIn.webPageMillis)
                        // Entitlements are synced before onSignedIn runs.
                        BillingStore.refreshLocal()
                        BillingStore.sync()
                        onSignedIn()
                    }
                    is LoopbackSignIn.Outcome.Denied -> failure = FailureReason.CANCELLED
                }
            } catch (unavailable: LoopbackSignIn.CallbackUnavailable) {
                val cause = unavailable.cause
                // Gives "callback", or "callback / <cause class>" when the exception has a cause.
                problemDetail = listOfNotNull("callback", cause?.let { it::class.simpleName }).joinToString(" / ")
                callbackUnavailable = true
                failure = FailureReason.UNKNOWN
            } catch (e: TimeoutCancellationException) {
                failure = FailureReason.CANCELLED
            } catch (e: CancellationException) {
                failure = FailureReason.CANCELLED
                // Rethrown so the coroutine still completes as cancelled; the finally block has
                // already seen failure set to CANCELLED.
                throw e
            } catch (e: Exception) {
                // Only positive HTTP codes are shown, so a zero or negative code adds no "HTTP"
                // part to problemDetail.
                val code = (e as? ZoteroApiException)?.code?.takeIf { it > 0 }
                // While stage is still "browser", the sign-in object's own stage names which
                // loopback step threw; after upsert, the entitlement step is reported instead.
                val step = if (stage == "browser") signIn.stage else stage
                problemDetail = listOfNotNull(step, e::class.simpleName, code?.let { "HTTP $it" }).joinToString(" / ")
                Log.w(TAG, "sign-in failed: $problemDetail", e)
                failure = Analytics.classify(e)
            } finally {
                // Runs for every outcome, so the in-flight state is released unless a newer attempt owns it.
                if (thisAttempt == attempt) signInFailure = failure?.takeIf(SignInFailure::shows)
                val webPage = signIn.webPageMillis
                failure?.let { Analytics.authFailed(it, origin, webPage) }
                if (fromOnboarding) Observability.noteOnboardingSignInEnded(failure, webPage)
                onEnded(failure)
                if (thisAttempt == attempt) signingIn = false
            }
        }
    }

    /** Stops a sign-in in flight by cancelling its job. */
    fun cancelSignIn() {
        signInJob?.cancel()
        // Cleared at once so the UI can start another attempt; the job's finally block sets it
        // false again when it unwinds, unless a newer attempt has started.
        signingIn = false
    }

    /** Switches the active account, refreshing local entitlements when the switch succeeds. */
    fun switchTo(accountId: String): Boolean =
        AccountStore.switchTo(accountId).also { ok ->
            if (ok) BillingStore.refreshLocal()
        }

    fun signOut(accountId: String, deleteData: Boolean) {
        AccountStore.signOut(context, accountId, deleteData)
        // Desktop-side account data is deleted only when the caller asked for data deletion;
        // billing state is forgotten either way.
        if (deleteData) DesktopAccountData.delete(context, accountId)
        BillingStore.forget(accountId)
    }

    private companion object {
        const val TAG = "BradaniaSession"
    }
}

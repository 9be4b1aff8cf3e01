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
import com.bradania.zotero.observability.Observability
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ApiKeySignInForm
import com.bradania.zotero.zotero.SignInCancelledSample
import com.bradania.zotero.zotero.SignInFailure
import com.bradania.zotero.zotero.ZoteroApiException
import com.bradania.zotero.zotero.ZoteroOAuth

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

/** The desktop's Zotero account session. */
class AppSession(
    private val scope: CoroutineScope,
    private val newSignIn: () -> LoopbackSignIn = { LoopbackSignIn() },
    /** How the system browser opens [url]. */
    internal val openBrowser: (String) -> Unit = { url -> com.bradania.desktop.auth.browse(url) },
    /** Reads a Zotero API key's user and safe grant flags, for the API-key sign-in. */
    private val lookUpKey: suspend (String) -> ZoteroOAuth.KeyInfo = ZoteroOAuth::keyInfo,
) {
    /** Where an in-flight sign-in is, for the working screen's detail line. Null = not signing in. */
    var signInPhase by mutableStateOf<SignInPhase?>(null)
        private set

    /** True while a sign-in is in flight. */
    val signingIn: Boolean get() = signInPhase != null

    /** The consent page the just-opened system browser is showing. Kept so a failed hand-back can put
     *  the SAME page back up on an explicit retry — without starting a whole new attempt. */
    private var openedPage: OpenedPage? = null

    /** Bumped at the start of each sign-in. An attempt's endings apply only while it is still the
     *  latest, so a superseded or cancelled attempt never clobbers a newer one's state. */
    @Volatile private var attempt = 0

    /** The last sign-in's SAFE failure category, or null when it succeeded or nothing has been tried. */
    var signInFailure by mutableStateOf<FailureReason?>(null)
        private set

    /** True when sign-in failed because the loopback hand-back was unavailable. */
    var callbackUnavailable by mutableStateOf(false)
        private set

    /** The SAFE failure detail: stage / exception type (plus the HTTP status when there is one).
     *  Never the URL, a code, a key, or an ID. */
    var problemDetail by mutableStateOf<String?>(null)
        private set

    private var signInJob: Job? = null

    private val context: Context = DesktopPlatform.context

    /**
     * The API-key sign-in flow, or null when it is closed. Never closed by a cancel while
     * [ApiKeySignIn.busy].
     */
    var apiKeySignIn by mutableStateOf<ApiKeySignIn?>(null)
        internal set

    /** Opens the API-key flow, unless a sign-in or another key flow is already open. */
    fun openApiKeySignIn(origin: Analytics.SignInOrigin, onSignedIn: () -> Unit = {}) {
        // The browser flow and the key flow exclude each other, so only one sign-in path is open
        // at a time.
        if (signingIn || apiKeySignIn != null) return
        if (origin == Analytics.SignInOrigin.ONBOARDING) Observability.noteOnboardingHandedToSignIn()
        apiKeySignIn = ApiKeySignIn(origin, onSignedIn, lookUpKey)
    }

    /** Closes the API-key flow as cancelled; ignored while its request is out. */
    fun cancelApiKeySignIn() {
        val form = apiKeySignIn ?: return
        // A form with its request out is never dropped, so the submit callback always finds it or
        // a newer one.
        if (form.busy) return
        apiKeySignIn = null
        form.form.left()
        if (form.origin == Analytics.SignInOrigin.ONBOARDING) {
            Observability.noteOnboardingSignInEnded(FailureReason.CANCELLED)
        }
    }

    /** Closes the API-key flow when leaving it finishes the sign-in, and runs its success hook. */
    fun finishApiKeySignIn() {
        val form = apiKeySignIn ?: return
        // Only a form whose leaving completes the sign-in may be finished this way; otherwise the
        // call is ignored.
        if (!form.readOnly) return
        apiKeySignIn = null
        form.onSignedIn()
    }

    /** Submits [raw] as the open API-key flow's key. */
    fun signInWithApiKey(raw: String) {
        val form = apiKeySignIn ?: return
        form.form.submit(
            scope,
            raw,
            { credentials, _ ->
                // Stored, then the entitlement landed, before the flow closes.
                AccountStore.upsert(credentials)
                BillingStore.refreshLocal()
                BillingStore.sync()
                // Closes the flow only if it is still the same form; a flow cancelled and reopened
                // while this request was out is left open.
                if (apiKeySignIn === form) {
                    apiKeySignIn = null
                    form.onSignedIn()
                }
            },
            { Log.w(TAG, "key sign-in failed: ${form.detail}", it) },
        )
    }

    /** True when there is an active account with stored tokens. */
    fun isSignedIn(): Boolean =
        AccountStore.activeId?.let { AccountStore.tokens(it) != null } ?: false

    fun signIn(
        origin: Analytics.SignInOrigin,
        /** Runs only on a REAL success, after credentials are stored — never on cancel/failure/skip. */
        onSignedIn: () -> Unit = {},
        /** Runs once the latest attempt ends, with its failure category (null = signed in). */
        onEnded: (FailureReason?) -> Unit = {},
    ) {
        // A second call while an attempt is in flight is ignored, not queued; cancel first to
        // start over.
        if (signingIn) return
        val fromOnboarding = origin == Analytics.SignInOrigin.ONBOARDING
        // Cleared up front so the outcome of an earlier attempt does not linger on screen while
        // this one runs.
        signInFailure = null
        callbackUnavailable = false
        problemDetail = null
        // Taken before launch, so onPageOpened, onFinishing and finish() can each tell whether a
        // newer attempt has started since.
        val mine = ++attempt
        openedPage = null
        signInPhase = SignInPhase.OPENING
        if (fromOnboarding) Observability.noteOnboardingHandedToSignIn()
        // Each attempt waits for the previous one to finish unwinding before it authorizes.
        // `finish()` applies the ending ONLY while its attempt is still the latest, so a superseded
        // attempt cannot clobber a newer one's state. Held in [signInJob], so [cancelSignIn] cancels
        // the latest job. `ATOMIC`: an attempt cancelled before it dispatches still runs, so its
        // `finish()` still retires the phase.
        val previousAttempt = signInJob
        // The previous job is captured before this launch replaces signInJob, so the new attempt
        // can join it; cancelSignIn only ever reaches this newest job.
        signInJob = scope.launch(start = CoroutineStart.ATOMIC) {
            val ls = newSignIn()
            var signedIn = false
            var failure: FailureReason? = null
            fun finish() {
                // Analytics and the onboarding note still fire for a stale attempt, but the
                // visible state and onEnded only change for the latest one.
                val applies = attempt == mine
                // Only categories that SignInFailure.shows accepts reach the screen; anything else
                // leaves signInFailure null even though analytics still gets the failure.
                if (applies) signInFailure = failure?.takeIf(SignInFailure::shows)
                if (applies) SignInCancelledSample.noteSignInEnded(failure)
                val webPage = ls.webPageMillis
                failure?.let { Analytics.authFailed(it, origin, webPage) }
                if (fromOnboarding) Observability.noteOnboardingSignInEnded(failure, webPage)
                if (applies) {
                    onEnded(failure)
                    openedPage = null
                    signInPhase = null
                }
            }
            try {
                // Waits for a superseded attempt to run its finally; its finish() then sees
                // attempt != mine and leaves this attempt's phase, failure and page alone.
                previousAttempt?.join()
                // onPageOpened records the page's URL so [reopenSignInPage] can put it back after a
                // failed hand-back.
                val result = ls.authorize(
                    onPageOpened = { url ->
                        if (attempt == mine && signingIn) {
                            openedPage = OpenedPage(ls, url)
                            signInPhase = SignInPhase.IN_BROWSER
                        }
                    },
                    onAnswered = {
                        if (attempt == mine && signingIn) signInPhase = SignInPhase.FINISHING
                    },
                    openBrowser = openBrowser,
                )
                when (result) {
                    is LoopbackSignIn.Outcome.SignedIn -> {
                        // Stored first, then the entitlement, then the caller's hook.
                        AccountStore.upsert(result.credentials)
                        signedIn = true
                        Analytics.authSignedIn(origin, ls.webPageMillis)
                        com.bradania.zotero.billing.BillingStore.refreshLocal()
                        com.bradania.zotero.billing.BillingStore.sync()
                        onSignedIn()
                    }
                    // A denial is a normal outcome — nothing saved, not an error.
                    is LoopbackSignIn.Outcome.Denied -> {
                        failure = FailureReason.CANCELLED
                    }
                }
            } catch (e: LoopbackSignIn.CallbackUnavailable) {
                // Joins the callback stage with the cause's class name, such as "stage /
                // SocketException"; with no cause only the stage is shown.
                problemDetail = listOfNotNull(
                    LoopbackSignIn.Stage.CALLBACK.wire,
                    e.cause?.let { it::class.simpleName },
                ).joinToString(" / ")
                callbackUnavailable = true
                // Left unclassified on purpose; callbackUnavailable is what lets the screen offer
                // reopenSignInPage instead of a fresh attempt.
                failure = FailureReason.UNKNOWN
            } catch (e: TimeoutCancellationException) {
                // A timeout ends the attempt as cancelled without rethrowing.
                failure = FailureReason.CANCELLED
            } catch (e: CancellationException) {
                // Recorded as a cancel, then rethrown once finish() has run.
                failure = FailureReason.CANCELLED
                // Rethrown so the coroutine still completes as cancelled; the finally block has
                // already run finish() with CANCELLED.
                throw e
            } catch (e: Exception) {
                // Once credentials are stored this is NOT a sign-in failure: the entitlement step
                // after them failed, so it is reported under ENTITLEMENTS instead of the sign-in stage.
                val httpStatus = (e as? ZoteroApiException)?.code?.takeIf { it > 0 }
                // signedIn is set only after AccountStore.upsert returns, so a throw from
                // BillingStore.refreshLocal, BillingStore.sync or onSignedIn is reported as
                // ENTITLEMENTS; a throw from upsert itself keeps the loopback stage.
                val stage = if (signedIn) LoopbackSignIn.Stage.ENTITLEMENTS else ls.stage
                problemDetail = listOfNotNull(
                    stage.wire,
                    e::class.simpleName,
                    httpStatus?.let { "HTTP $it" },
                ).joinToString(" / ")
                Log.w(TAG, "sign-in failed: $problemDetail", e)
                failure = Analytics.classify(e)
            } finally {
                finish()
            }
        }
    }

    fun cancelSignIn() {
        signInJob?.cancel()
        // Cleared at once rather than waiting for the job's finish(), so the screen leaves the
        // working state immediately; finish() clears it again for the latest attempt.
        signInPhase = null
    }

    /** Re-opens the system browser with the consent page the interrupted sign-in last showed — the
     *  same URL, so the same attempt, without repeating the whole sign-in. No-op with nothing pending.
     *  Leaves [callbackUnavailable] set. */
    fun reopenSignInPage() {
        // openedPage is cleared when the latest attempt ends, so after a normal finish this does
        // nothing.
        val page = openedPage ?: return
        scope.launch { page.signIn.openPage(page.url, openBrowser) }
    }

    /** Flips the active account, refreshing the local billing state when it changed. */
    fun switchTo(accountId: String): Boolean =
        AccountStore.switchTo(accountId).also { switched ->
            if (switched) com.bradania.zotero.billing.BillingStore.refreshLocal()
        }

    /** Forgets the account; [deleteData] also removes its local data. */
    fun signOut(accountId: String, deleteData: Boolean) {
        AccountStore.signOut(context, accountId, deleteData)
        // Desktop-only account data is removed after the shared store has forgotten the account.
        if (deleteData) DesktopAccountData.delete(context, accountId)
        com.bradania.zotero.billing.BillingStore.forget(accountId)
    }

    /** An open API-key sign-in: its form and what to run once signed in. */
    class ApiKeySignIn(
        origin: Analytics.SignInOrigin,
        val onSignedIn: () -> Unit,
        lookUpKey: suspend (String) -> ZoteroOAuth.KeyInfo,
    ) {
        /** The form that validates and submits the key. */
        val form = ApiKeySignInForm(origin, lookUpKey)

        val origin: Analytics.SignInOrigin get() = form.origin

        /** True when leaving the form finishes the sign-in. */
        val readOnly: Boolean get() = form.leavingFinishes

        val busy: Boolean get() = form.busy
        val problem: FailureReason? get() = form.problem
        val detail: String? get() = form.detail
    }

    /** Where an in-flight sign-in is — drives the working screen's copy. */
    enum class SignInPhase {
        /** Getting the sign-in page ready. */
        OPENING,

        /** The page is open in the system browser, waiting for the user to approve. */
        IN_BROWSER,

        /** Approved — catching that and storing the token. */
        FINISHING,
    }

    /** The two things a finished consent page needs in order to be put back on screen. */
    internal class OpenedPage(val signIn: LoopbackSignIn, val url: String)

    private companion object {
        const val TAG = "BradaniaSession"
    }
}

package com.bradania.desktop.session

import android.util.Log

import com.bradania.desktop.auth.LoopbackSignIn
import com.bradania.desktop.session.AppSession.SignInPhase
import com.bradania.desktop.session.AppSession.Stage
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.mendeley.MendeleyApiException
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.mendeley.OAuthCallback
import com.bradania.mendeley.mendeley.SignInCancelledSample
import com.bradania.mendeley.mendeley.SignInFailure
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.Analytics.FailureReason
import com.bradania.mendeley.observability.Analytics.SignInOrigin
import com.bradania.mendeley.observability.Observability

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException

/**
 * The sign-in run behind [AppSession.signIn]: waits for [previous], captures the OAuth callback, exchanges its code
 * for tokens and refreshes entitlements, then reports the outcome on every exit.
 *
 * The only state it owns is its local timing/failure locals.
 */
internal suspend fun AppSession.runSignIn(
  previous: Job?,
  mine: Int,
  origin: SignInOrigin,
  onSignedIn: () -> Unit,
  fromOnboarding: Boolean,
  onEnded: (FailureReason?) -> Unit,
) {
  var failure: FailureReason? = null
  var stage = Stage.BROWSER
  var shownAt: Long? = null
  var webPageMs: Long? = null
  // Records the time on the sign-in page once; later calls keep the first value, and it stays null
  // if the page was never shown.
  fun pageEnded() { if (webPageMs == null) webPageMs = shownAt?.let { clock() - it } }
  // Outcome reporting lives in `finally` so that every exit, cancellation included, reports it; only the run that is
  // still the latest attempt touches the session's sign-in state.
  try {
    // Wait for the previous run to finish first.
    previous?.join()
    val outcome = authorize { url ->
      shownAt = clock()
      // Writes session state only while this run is still the latest attempt and sign-in is
      // active, so a superseded run cannot overwrite a newer one's URL or phase.
      if (attempt == mine && signingIn) {
        pageUrl = url
        signInPhase = SignInPhase.IN_BROWSER
      }
    }
    pageEnded()
    when (outcome) {
      is OAuthCallback.Code -> {
        if (attempt == mine && signingIn) signInPhase = SignInPhase.FINISHING
        // The stage is advanced before each step so a failure's problem detail names the step that
        // threw.
        stage = Stage.TOKEN
        val swap = exchange
        if (swap != null) swap(outcome.code) else MendeleyClient(context).exchangeCode(outcome.code)
        stage = Stage.ENTITLEMENTS
        Analytics.authSignedIn(origin, webPageMs)
        BillingStore.refreshLocal(); BillingStore.sync()
        onSignedIn()
      }
      OAuthCallback.Denied -> { failure = FailureReason.CANCELLED }
      OAuthCallback.Invalid -> { failure = FailureReason.AUTH }
    }
  } catch (e: LoopbackSignIn.PortInUse) {
    portInUse = true; failure = FailureReason.UNKNOWN
  } catch (e: TimeoutCancellationException) {
    failure = FailureReason.CANCELLED
  } catch (e: CancellationException) {
    // Cancelled: record it as a cancel and keep propagating.
    pageEnded(); failure = FailureReason.CANCELLED; throw e
  } catch (e: Exception) {
    pageEnded()
    // The problem detail names the failed stage, the exception class and the HTTP status, if any.
    val code = (e as? MendeleyApiException)?.code
    problemDetail = listOfNotNull(stage.wire, e::class.simpleName, code?.let { "HTTP $it" }).joinToString(" / ")
    Log.w("BradaniaSession", "sign-in failed: $problemDetail", e)
    failure = Analytics.classify(e)
  } finally {
    val latest = attempt == mine
    // Only failures that SignInFailure shows are surfaced on the session.
    if (latest) signInFailure = failure?.takeIf { SignInFailure.shows(it) }
    if (latest) SignInCancelledSample.noteSignInEnded(failure)
    // Analytics and onboarding reporting happen for every run, superseded ones included; only
    // session state and onEnded are limited to the latest.
    failure?.let { Analytics.authFailed(it, origin, webPageMs) }
    if (fromOnboarding) Observability.noteOnboardingSignInEnded(failure, webPageMs, true)
    if (latest) {
      onEnded(failure)
      pageUrl = null; signInPhase = null
    }
  }
}

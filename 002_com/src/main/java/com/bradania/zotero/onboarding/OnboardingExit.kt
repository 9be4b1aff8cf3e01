package com.bradania.zotero.onboarding

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.observability.Analytics

/**
 * The fixed **exits** of the first-open window, and the decision taken after a sign-in attempt,
 * kept apart from the screen so the rules are testable on the JVM.
 */
enum class OnboardingExit {
  /**
   * Offered on every page except the last.
   */
  SKIP,

  /** "Sign in" — the account route. */
  SIGN_IN,

  /** Opens the sample document. */
  SAMPLE,

  /** "Open a PDF" — the non-account route with a local PDF. */
  OWN_PDF;

  /** What the flow does once a [SIGN_IN] attempt returns. */
  sealed interface AfterSignIn {
    /** Stay on the last page; [backedOut] is true when the user cancelled. */
    data class StaysOnLastPage(val backedOut: Boolean) : AfterSignIn

    /** The window closes, with the sign-in outcome and, on failure, its reason. */
    data class Closes(
      val signIn: Analytics.OnboardingSignIn,
      val reason: Analytics.FailureReason?,
    ) : AfterSignIn
  }

  companion object {
    /**
     * The exits on [page] of a [pageCount]-page window: the last page gets the terminal set
     * ([lastPage]); every other page offers Skip only.
     */
    fun on(page: Int, pageCount: Int, edition: BradaniaEdition = BradaniaEdition.current): List<OnboardingExit> =
      if (page >= pageCount - 1) lastPage(edition) else listOf(SKIP)

    /** The last page's closing pair: sample plus sign-in with a library account, otherwise sample plus own PDF. */
    fun lastPage(edition: BradaniaEdition = BradaniaEdition.current): List<OnboardingExit> =
      if (edition.hasLibraryAccount) listOf(SAMPLE, SIGN_IN) else listOf(SAMPLE, OWN_PDF)

    /**
     * The decision after a sign-in attempt settles: no [failure] closes with success; a cancel stays
     * on the last page as backed out; any other failure stays when [staysAfterFailure] is set and
     * otherwise closes with the failure.
     */
    fun afterSignIn(failure: Analytics.FailureReason?, staysAfterFailure: Boolean = false): AfterSignIn = when {
      // The order of branches matters: success is checked first, then cancel, so a cancel stays
      // even when staysAfterFailure is false.
      failure == null -> AfterSignIn.Closes(Analytics.OnboardingSignIn.SUCCESS, null)
      failure == Analytics.FailureReason.CANCELLED -> AfterSignIn.StaysOnLastPage(backedOut = true)
      // A non-cancel failure that stays carries no reason and reports no sign-in outcome; only the
      // Closes branch records FAILED.
      staysAfterFailure -> AfterSignIn.StaysOnLastPage(backedOut = false)
      else -> AfterSignIn.Closes(Analytics.OnboardingSignIn.FAILED, failure)
    }
  }
}

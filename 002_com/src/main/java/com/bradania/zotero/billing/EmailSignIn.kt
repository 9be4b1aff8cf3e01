/*
 * Keeps the sign-in sheet's state in one object of Compose-observable fields and walks it from
 * EMAIL to CODE. begin opens the flow; sendCode and resend go through request, which checks the
 * address and asks the server for a code; verify redeems the code, adopts the session and resets
 * the flow. signOut and deleteAccount act on BradaniaAccount.session with their own busy and
 * problem fields. Failures pass through fail, which maps them to a Problem for the screen and a
 * label for analytics. server, locale and the host callbacks are internal vars that tests replace.
 */
package com.bradania.zotero.billing

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The email sign-in flow (the address, then a six-digit code) and, for an account that is already
 * in, signing out and deleting it.
 */
object EmailSignIn {

    /**
     * A null stage elsewhere means the sheet is closed.
     */
    enum class Stage { EMAIL, CODE }

    /** What the screen reports. */
    enum class Problem {
        INVALID_EMAIL,
        CODE_INVALID,
        RATE_LIMITED,
        MAIL_UNAVAILABLE,
        /**
         * OFFLINE is also the catch-all: fail uses it for unrecognised errors, and deleteAccount
         * uses it for any failure other than a refused session.
         */
        OFFLINE,
    }

    /**
     * Null while the sheet is closed; begin sets EMAIL, a successful request sets CODE, and reset
     * returns it to null.
     */
    var stage: Stage? by mutableStateOf(null)
        private set

    /** Kept once the code is sent, for "resend" and for telling the person where it went. */
    var email: String by mutableStateOf("")
        private set

    /**
     * Shared by request and verify, so a code request and a code check never run at the same time.
     */
    var busy: Boolean by mutableStateOf(false)
        private set

    var problem: Problem? by mutableStateOf(null)
        private set

    /** A sign-out or deletion in flight; its failures do not interrupt the code flow. */
    var accountBusy: Boolean by mutableStateOf(false)
        private set

    var accountProblem: Problem? by mutableStateOf(null)
        private set

    /** Why the sheet was opened; passed along with each analytics event. */
    private var origin: Analytics.EmailSignInOrigin = Analytics.EmailSignInOrigin.PURCHASE

    // Replaceable for tests.
    internal var server: BradaniaAccountServer = BradaniaAccountServer()
    /**
     * The device language tag, such as en-US, sent along with each code request.
     */
    internal var locale: () -> String = { Locale.getDefault().toLanguageTag() }

    /** Called after a sign-in completes, and after the account is left. */
    internal var signedIn: suspend (Analytics.EmailSignInOrigin) -> Unit = { BillingStore.emailAccountSignedIn(it) }
    /**
     * Receives the user id of the session that leave has just cleared.
     */
    internal var left: (String) -> Unit = { BillingStore.emailAccountLeft(it) }

    /** Open the sheet, from the top, whatever it was showing before. */
    /** True while the e-mail session held here is still the one [token] was issued to. */
    fun isSessionHere(token: String): Boolean = BradaniaAccount.session?.token == token

    /**
     * Clears only origin, stage and problem; email and busy keep what they held, since reset is
     * what empties email.
     */
    fun begin(from: Analytics.EmailSignInOrigin) {
        origin = from
        stage = Stage.EMAIL
        problem = null
        Analytics.emailSignInPrompted(from)
    }

    /** Leave the flow, reporting the step it was left at. */
    fun cancel() {
        // With the sheet closed there is nothing to report, so nothing happens.
        val at = stage ?: return
        Analytics.emailSignInCancelled(origin, step(at))
        reset()
    }

    /** Go back from the code step to the address, clearing the reported problem. */
    fun backToEmail() {
        // From EMAIL or a closed sheet this does nothing.
        if (stage == Stage.CODE) {
            stage = Stage.EMAIL
            problem = null
        }
    }

    /** @return whether the address now has a code waiting. False leaves [problem] to say why. */
    suspend fun sendCode(address: String): Boolean = request(address.trim(), resend = false)

    /** Sends a new code to the address already given. */
    suspend fun resend(): Boolean = request(email, resend = true)

    private suspend fun request(address: String, resend: Boolean): Boolean {
        // A second tap while a request is in flight is ignored and returns false without touching
        // problem.
        if (busy) return false
        // Cleared first so an earlier error does not stay on screen beside a new attempt.
        problem = null
        // A bad address is refused before busy is set or the server is called.
        if (!looksLikeAnAddress(address)) {
            problem = Problem.INVALID_EMAIL
            Analytics.emailSignInFailed(origin, Analytics.EmailSignInStep.EMAIL, Analytics.EmailSignInFailure.INVALID)
            return false
        }
        busy = true
        return try {
            // sendCode passes a trimmed address and resend passes the stored one, so the server
            // always gets the form that is then kept in email.
            server.requestCode(address, locale())
            // Email and stage change only after the server accepted the request, so a failed
            // resend keeps the address already shown.
            email = address
            stage = Stage.CODE
            Analytics.emailSignInCodeRequested(origin, resend)
            true
        } catch (error: CancellationException) {
            // Cancellation is not reported as a failure and leaves problem unset, while finally
            // still clears busy; the coroutine CancellationException is this same
            // java.util.concurrent class on the JVM.
            throw error
        } catch (error: Exception) {
            fail(error, Analytics.EmailSignInStep.EMAIL)
            false
        } finally {
            busy = false
        }
    }

    /** @return whether the account is now in. */
    suspend fun verify(code: String): Boolean {
        // A code is only checked once an address has been sent; the email used below is the one
        // kept by request.
        if (busy || stage != Stage.CODE) return false
        problem = null
        // Example: a padded 012345 trims to 012345 and passes; 12345 is too short and 01234a has a
        // non-digit, so both set CODE_INVALID.
        val digits = code.trim()
        // The same length and digit rule as codeDigits, applied here because text could arrive
        // without passing through it.
        if (digits.length != CODE_DIGITS || digits.any { it !in '0'..'9' }) {
            problem = Problem.CODE_INVALID
            Analytics.emailSignInFailed(origin, Analytics.EmailSignInStep.CODE, Analytics.EmailSignInFailure.CODE_INVALID)
            return false
        }
        busy = true
        return try {
            // Redeems against the address stored by the last accepted request, not anything typed
            // since.
            val made = server.redeem(email, digits)
            // The session is adopted before signedIn runs, so the host's follow-up already sees
            // the account in.
            BradaniaAccount.adopt(BradaniaAccount.Session(made.userId, made.token, email))
            Analytics.emailSignInVerified(origin)
            val from = origin
            // Read before reset() clears the flow, so the follow-up gets the origin the sheet was
            // opened with.
            reset()
            // Not cancellable: the host's follow-up runs to the end even if the caller goes away.
            withContext(NonCancellable) { signedIn(from) }
            // True comes only after signedIn has returned.
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fail(error, Analytics.EmailSignInStep.CODE)
            false
        } finally {
            busy = false
        }
    }

    /**
     * Forget, here, whether or not the server could be reached.
     */
    suspend fun signOut() {
        // Without a session there is nothing to leave, and no state is touched.
        val current = BradaniaAccount.session ?: return
        // A second call while a sign-out or deletion runs is ignored.
        if (accountBusy) return
        accountBusy = true
        accountProblem = null
        try {
            // The server's answer does not decide the outcome: the session is dropped locally even
            // when the call fails.
            runCatching { server.signOut(current.token) }
                .onFailure { log("sign-out not confirmed: ${it::class.simpleName}") }
            // Runs whether or not the server call succeeded; signOut never sets accountProblem.
            leave(current.userId)
            Analytics.emailAccountSignedOut()
        } finally {
            accountBusy = false
        }
    }

    /**
     * @return whether the server deleted the account. A refused session is forgotten here and
     * returns false; any other failure leaves [accountProblem] set.
     */
    suspend fun deleteAccount(): Boolean {
        val current = BradaniaAccount.session ?: return false
        if (accountBusy) return false
        accountBusy = true
        accountProblem = null
        return try {
            try {
                server.deleteAccount(current.token)
            } catch (error: BradaniaAccountServer.Failure.SessionInvalid) {
                // The session was refused; forget it here.
                leave(current.userId)
                // Returning inside the try still runs the outer finally, which clears accountBusy.
                return false
            } catch (error: Exception) {
                log("delete: ${error::class.simpleName}")
                // Every other failure shows as OFFLINE whatever its cause, and the local session
                // is kept.
                accountProblem = Problem.OFFLINE
                return false
            }
            // Reached only when the server call returned normally.
            leave(current.userId)
            Analytics.emailAccountDeleted()
            true
        } finally {
            accountBusy = false
        }
    }

    /**
     * The local session is cleared before the host is told, so the callback already sees the
     * account gone.
     */
    private fun leave(userId: String) {
        BradaniaAccount.clear()
        left(userId)
    }

    /** One question in, one answer out: the class and the fixed label, never the message. */
    private fun fail(error: Exception, at: Analytics.EmailSignInStep) {
        // Invalid maps by step: at the email step it blames the address, at the code step the
        // code.
        val (shown, said) = when (error) {
            is BradaniaAccountServer.Failure.Invalid ->
                (if (at == Analytics.EmailSignInStep.EMAIL) Problem.INVALID_EMAIL else Problem.CODE_INVALID) to
                    Analytics.EmailSignInFailure.INVALID
            is BradaniaAccountServer.Failure.CodeInvalid ->
                Problem.CODE_INVALID to Analytics.EmailSignInFailure.CODE_INVALID
            is BradaniaAccountServer.Failure.RateLimited ->
                Problem.RATE_LIMITED to Analytics.EmailSignInFailure.RATE_LIMITED
            is BradaniaAccountServer.Failure.MailUnavailable ->
                Problem.MAIL_UNAVAILABLE to Analytics.EmailSignInFailure.MAIL_UNAVAILABLE
            is BradaniaAccountServer.Failure.Unavailable,
            ->
                Problem.OFFLINE to Analytics.EmailSignInFailure.NETWORK
            else ->
                Problem.OFFLINE to Analytics.EmailSignInFailure.UNKNOWN
        }
        // Only the class name is logged, keeping the address or code out of the log.
        log("${at.wire}: ${error::class.simpleName}")
        problem = shown
        Analytics.emailSignInFailed(origin, at, said)
    }

    private fun reset() {
        stage = null
        email = ""
        problem = null
    }

    /**
     * Maps the screen's stage to the analytics step, so cancel reports where the flow was left.
     */
    private fun step(stage: Stage): Analytics.EmailSignInStep = when (stage) {
        Stage.EMAIL -> Analytics.EmailSignInStep.EMAIL
        Stage.CODE -> Analytics.EmailSignInStep.CODE
    }

    /**
     * What belongs in the code: its digits, and no more than 6 of them.
     */
    fun codeDigits(typed: String): String {
        val out = StringBuilder()
        for (ch in typed) {
            // Character.digit gives -1 for anything that is not a decimal digit, so separators
            // drop out: 12-34 56 789 becomes 123456.
            val digit = Character.digit(ch, 10)
            // Character.digit also accepts non-ASCII digits; they are rewritten as ASCII, so a
            // full-width "１２３" becomes "123". Digits past the sixth are dropped.
            if (digit >= 0 && out.length < CODE_DIGITS) out.append('0' + digit)
        }
        return out.toString()
    }

    // A loose check, not a full address parser.
    internal fun looksLikeAnAddress(text: String): Boolean {
        val at = text.lastIndexOf('@')
        if (at <= 0 || text.indexOf('@') != at) return false
        // Whitespace anywhere fails; the 254-character cap bounds the whole address.
        if (text.any { it.isWhitespace() } || text.length > 254) return false
        val domain = text.substring(at + 1)
        return domain.contains('.') && !domain.startsWith('.') && !domain.endsWith('.')
    }

    private fun log(message: String) {
        // Wrapped so the logging call failing, as off-device, never breaks the flow.
        runCatching { Log.w("BradaniaAccount", message) }
    }

    /**
     * Clears all flow and account state for tests, which reset() alone leaves partly set.
     */
    internal fun resetForTests() {
        reset()
        busy = false
        accountBusy = false
        accountProblem = null
        origin = Analytics.EmailSignInOrigin.PURCHASE
    }

    /**
     * One length rule shared by verify and codeDigits.
     */
    private const val CODE_DIGITS = 6
    private const val TAG = "BradaniaAccount"
}

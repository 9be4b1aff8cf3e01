package com.bradania.zotero.zotero

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * State and behaviour of the API-key sign-in form: whether a check is running,
 * the failure reason and its technical detail, and the read-only outcome of a
 * sign-in whose key cannot write.
 *
 * The lookup ([lookUp], defaulting to [ZoteroOAuth.keyInfo]) is a parameter so
 * callers can hand in their own.
 */
class ApiKeySignInForm(
    /** Which entry point of the sign-in screen this form belongs to; reported with failures. */
    val origin: Analytics.SignInOrigin,
    private val lookUp: suspend (String) -> ZoteroOAuth.KeyInfo = { ZoteroOAuth.keyInfo(it) },
) {
    var busy by mutableStateOf(false)
        private set
    var problem by mutableStateOf<Analytics.FailureReason?>(null)
        private set

    /**
     * The technical trace behind [problem]: the exception type and, when known,
     * the HTTP status. Cleared with [problem] at the start of every check.
     */
    var detail by mutableStateOf<String?>(null)
        private set

    /**
     * The credentials of a finished sign-in whose key cannot write. Null until
     * such a sign-in completes.
     */
    var readOnly by mutableStateOf<ZoteroCredentials?>(null)
        private set

    /** True when a sign-in has already completed — leaving finishes it rather than abandoning it. */
    val leavingFinishes: Boolean get() = readOnly != null

    // Held only so left can cancel the running check.
    private var checking: Job? = null

    /**
     * Cancels a running check. Leaving before a sign-in completed is reported
     * as a cancelled sign-in.
     */
    fun left() {
        checking?.cancel()
        checking = null
        // A completed read-only sign-in is not reported as cancelled when the user leaves.
        if (leavingFinishes) return
        Analytics.authFailed(Analytics.FailureReason.CANCELLED, origin, via = Analytics.SignInVia.API_KEY)
    }

    /**
     * Starts checking the key typed as [raw], normalised by
     * [ZoteroOAuth.normalizedKey]. Returns null without doing anything while a
     * check is running or when the normalised key is empty; otherwise returns
     * the launched check.
     */
    fun submit(
        scope: CoroutineScope,
        raw: String,
        landed: suspend (ZoteroCredentials, ZoteroOAuth.KeyInfo) -> Unit,
        failed: (Exception) -> Unit = {},
    ): Job? {
        // Guards against a second concurrent check; busy is cleared only in the launched job's
        // finally block.
        if (busy) return null
        val key = ZoteroOAuth.normalizedKey(raw)
        // An empty normalised key starts nothing and leaves the previous problem and detail shown.
        if (key.isEmpty()) return null
        busy = true
        // Clearing here keeps a stale failure from showing while the new check runs.
        problem = null
        detail = null
        return scope.launch {
            try {
                val (creds, info) = ZoteroOAuth.signInWithKey(key, lookUp)
                landed(creds, info)
                // The read-only outcome is recorded only after landed returns, so a throwing
                // landed is reported as a failure instead.
                if (!info.canWrite) readOnly = creds
            } catch (e: CancellationException) {
                // Cancellation is rethrown so leaving is never classified or reported as a sign-in
                // failure; finally still clears busy.
                throw e
            } catch (e: Exception) {
                // Builds a trace such as "api-key / ZoteroApiException / HTTP 403"; the status
                // part is dropped when there is no positive code.
                detail = listOfNotNull("api-key", e::class.simpleName, (e as? ZoteroApiException)?.code?.takeIf { it > 0 }?.let { "HTTP $it" })
                    .joinToString(" / ")
                failed(e)
                val reason = Analytics.classify(e)
                problem = reason
                Analytics.authFailed(reason, origin, via = Analytics.SignInVia.API_KEY)
            } finally {
                busy = false
            }
        }.also { checking = it }
    }
}

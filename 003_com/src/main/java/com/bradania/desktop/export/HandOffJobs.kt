package com.bradania.desktop.export

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HandOffJobs(private val scope: CoroutineScope) {
    /**
     * Holds the resolved busy text, not the key; null means idle.
     */
    var busy by mutableStateOf<String?>(null)
        private set

    private var notice by mutableStateOf<HandOffNotice?>(null)

    /**
     * What the dialog should show: the busy line while a job is in flight, otherwise the last
     * notice.
     */
    val shown: HandOffNotice?
        get() = busy?.let { HandOffNotice(it, busy = true) } ?: notice

    /**
     * @param busyKey Strings key for the busy line ("Sending…", "Importing…").
     * @param failureKey Generic, non-sensitive outcome text. Raw [Throwable.message] is
     *   never surfaced.
     * @param alongside When busy, run the job anyway without a busy line instead of ignoring it.
     * @param block Runs to a notice (null: none) or throws. Cancellation propagates; anything else shows
     *   [failureKey].
     */
    fun run(
        busyKey: String,
        failureKey: String,
        /** Append a classified failure reason; only for provider failures. */
        fromMendeley: Boolean = false,
        alongside: Boolean = false,
        block: suspend () -> HandOffNotice?,
    ) {
        // Only one busy job at a time: a second call while busy is dropped unless alongside is
        // set, and then it runs without touching the busy line. Its notice may replace the one the
        // busy job later writes.
        if (busy != null) {
            if (alongside) scope.launch { notice = attempt(busyKey, failureKey, fromMendeley, block) }
            return
        }
        busy = Strings.get(busyKey)
        // Clears the previous notice so an old result cannot reappear when the busy line goes
        // away.
        notice = null
        scope.launch {
            try {
                notice = attempt(busyKey, failureKey, fromMendeley, block)
            } finally {
                // In finally so the busy line is cleared even on cancellation or failure;
                // otherwise every later run would be dropped.
                busy = null
            }
        }
    }

    /** Publish a notice for work this manager did not run. */
    fun post(result: HandOffNotice) { notice = result }

    private suspend fun attempt(
        busyKey: String,
        failureKey: String,
        fromMendeley: Boolean,
        block: suspend () -> HandOffNotice?,
    ): HandOffNotice? =
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the scope can cancel the job; it must not turn into a
            // failure notice.
            throw e
        } catch (e: Throwable) {
            // Only the exception class is logged, never its message, in keeping with the rule that
            // raw messages stay out of view.
            Log.w(TAG, "$busyKey failed: ${e::class.simpleName}")
            val detail = if (fromMendeley) reasonText(e) else null
            HandOffNotice(
                text = listOfNotNull(Strings.get(failureKey), detail).joinToString(" "),
                isError = true,
            )
        }

    fun dismiss() { notice = null }

    /** Clear only if [which] is still the current notice. */
    fun dismiss(which: HandOffNotice) { if (notice === which) notice = null }

    private companion object {
        const val TAG = "BradaniaExport"

        /** Failure reason classified from the throwable itself, never from its message. */
        fun reasonText(e: Throwable): String? =
            when (Analytics.classify(e)) {
                Analytics.FailureReason.NETWORK -> Strings.get("export.error.network")
                Analytics.FailureReason.AUTH, Analytics.FailureReason.UNSIGNED ->
                    Strings.get("export.error.auth")
                else -> null
            }
    }
}

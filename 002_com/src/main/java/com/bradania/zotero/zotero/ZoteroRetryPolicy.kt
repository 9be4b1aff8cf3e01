/*
 * Decides whether a failed request attempt should be retried and how many seconds to pause first.
 * It works either from an IOException classified into a Loss, or from an HTTP status with optional
 * Retry-After. The pause list is indexed by attempts already made, so its length caps the retries.
 * STANDARD allows two retries and NONE allows none. The companion also holds the timeout
 * constants.
 */
package com.bradania.zotero.zotero

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownServiceException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

internal data class ZoteroRetryPolicy(
    val pauses: List<Double>,
) {
    enum class Loss { NEVER_SENT, NEVER_CONNECTED_IN_TIME, DROPPED, TIMED_OUT, FATAL }

    fun pauseAfter(
        error: IOException,
        requestLeft: Boolean,
        method: String,
        attemptsMade: Int,
    ): Double? {
        // With STANDARD, attempt 1 yields 0.8 and attempt 2 yields 2.0. Attempt 3, or attempt 0
        // via index -1, yields null and stops retrying.
        val pause = pauses.getOrNull(attemptsMade - 1) ?: return null
        return when (loss(error, requestLeft)) {
            Loss.FATAL -> null
            Loss.NEVER_SENT -> pause
            Loss.NEVER_CONNECTED_IN_TIME -> if (attemptsMade == 1) pause else null
            Loss.DROPPED -> if (isRead(method)) pause else null
            // Timeouts after the request was sent are retried once, and only for GET or HEAD.
            // Connect timeouts are retried once for any method.
            Loss.TIMED_OUT -> if (isRead(method) && attemptsMade == 1) pause else null
        }
    }

    fun pauseAfter(
        status: Int,
        retryAfter: Double?,
        method: String,
        attemptsMade: Int,
    ): Double? {
        val pause = pauses.getOrNull(attemptsMade - 1) ?: return null
        return when (status) {
            // These statuses get a pause only for GET and HEAD. Any other method gets null.
            500, 502, 504 -> if (isRead(method)) pause else null
            503 -> when {
                retryAfter == null -> pause
                // Retry-After 3.0 on attempt 2 gives max(3.0, 2.0) = 3.0. Retry-After 0.5 on
                // attempt 1 gives 0.8. Retry-After 7.0 exceeds 5.0 and gives null.
                retryAfter <= LONGEST_SERVER_WAIT -> maxOf(retryAfter, pause)
                else -> null
            }
            else -> null
        }
    }

    companion object {
        val STANDARD = ZoteroRetryPolicy(listOf(0.8, 2.0))
        val NONE = ZoteroRetryPolicy(emptyList())

        /** The longest Retry-After, in seconds, that is still waited out. */
        const val LONGEST_SERVER_WAIT = 5.0

        /** Ceiling on one attempt, in seconds. */
        const val REQUEST_TIMEOUT_SECONDS = 60L

        /** A read known to be slow gets this in place of [REQUEST_TIMEOUT_SECONDS]. */
        const val PATIENT_TIMEOUT_SECONDS = 120L

        /** What a relayed read is willing to wait, in seconds. */
        const val RELAY_PATIENCE_SECONDS = 20L

        /** How long the line counts as down after [ZoteroReadRelay.noteLineDown]. */
        const val LINE_DOWN_MS = 60_000L

        /**
         * Certificate, protocol and unknown-service failures are FATAL before any timeout check
         * applies. SocketTimeoutException is tested ahead of InterruptedIOException because it
         * extends that class. Otherwise it would fall into the FATAL branch.
         */
        fun loss(error: IOException, requestLeft: Boolean): Loss {
            if (error is SSLPeerUnverifiedException) return Loss.FATAL
            // Walks the whole cause chain, so a CertificateException wrapped at any depth makes
            // the handshake failure fatal.
            if (error is SSLHandshakeException &&
                generateSequence<Throwable>(error) { it.cause }.any { it is CertificateException }
            ) return Loss.FATAL
            if (error is ProtocolException || error is UnknownServiceException) return Loss.FATAL
            return when (error) {
                is SocketTimeoutException ->
                    if (requestLeft) Loss.TIMED_OUT else Loss.NEVER_CONNECTED_IN_TIME
                is InterruptedIOException -> Loss.FATAL
                else -> if (error.isOkHttpCancel()) Loss.FATAL else if (requestLeft) Loss.DROPPED else Loss.NEVER_SENT
            }
        }

        fun isRead(method: String): Boolean =
            method.equals("GET", ignoreCase = true) || method.equals("HEAD", ignoreCase = true)
    }
}

/** A cancelled OkHttp call surfaces as a bare IOException("Canceled"); that is not a network fault. */
fun IOException.isOkHttpCancel(): Boolean = message == "Canceled"

package com.bradania.zotero.zotero

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownServiceException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.math.max

/**
 * Retry policy for Zotero API requests.
 *
 * [STANDARD] retries network faults and 5xx responses up to two times.
 * [NONE] disables every retry class.
 */
data class ZoteroRetryPolicy(
    /** Wait in seconds after each attempt. Its size caps the attempt count. */
    val pauses: List<Double>,
) {
    /**
     * Delay before the next attempt after an I/O failure, or `null` when the
     * request must not be retried.
     */
    fun pauseAfter(
        error: IOException,
        requestLeft: Boolean,
        method: String,
        attemptsMade: Int,
    ): Double? {
        // attemptsMade counts from 1, so the first retry uses pauses[0]; once attemptsMade exceeds
        // the list size no pause exists and the request is not retried. With STANDARD, attempt 3
        // gets null.
        val pause = pauses.getOrNull(attemptsMade - 1) ?: return null
        return when (loss(error, requestLeft)) {
            Loss.NEVER_SENT -> pause
            // A connect timeout is retried only once.
            Loss.NEVER_CONNECTED_IN_TIME -> if (attemptsMade == 1) pause else null
            // A non-read may already have taken effect, so it is never resent after the connection
            // drops.
            Loss.DROPPED -> if (isRead(method)) pause else null
            // A read that timed out after sending is retried at most once, since a second slow
            // reply is likely.
            Loss.TIMED_OUT -> if (isRead(method) && attemptsMade == 1) pause else null
            Loss.FATAL -> null
        }
    }

    /**
     * Delay before the next attempt for an HTTP response, or `null` to surface
     * the status as an error. Only 500, 502, 503 and 504 are retried, and
     * 500/502/504 only for reads. A 503 waits at least the server's
     * `Retry-After`; a `Retry-After` beyond [LONGEST_SERVER_WAIT] seconds
     * refuses the retry.
     */
    fun pauseAfter(status: Int, retryAfter: Double?, method: String, attemptsMade: Int): Double? {
        val pause = pauses.getOrNull(attemptsMade - 1) ?: return null
        return when (status) {
            500, 502, 504 -> if (isRead(method)) pause else null
            503 -> {
                // The larger of the server's wait and our own pause is used: Retry-After 3 on the
                // first attempt waits 3 rather than 0.8 seconds.
                if (retryAfter == null) pause
                else if (retryAfter <= LONGEST_SERVER_WAIT) max(retryAfter, pause)
                else null
            }
            else -> null
        }
    }

    /** How much of a request an I/O error proves was delivered. */
    enum class Loss {
        /** The request was never sent; retrying cannot duplicate it. */
        NEVER_SENT,

        /** The connection timed out before the request was sent. */
        NEVER_CONNECTED_IN_TIME,

        /** The connection dropped after sending; the request may have reached the API. */
        DROPPED,

        /** A timeout after the request was sent. */
        TIMED_OUT,

        /** Retrying cannot succeed. */
        FATAL
    }

    companion object {
        /** Longest server-requested wait, in seconds, that is still honoured. */
        const val LONGEST_SERVER_WAIT = 5.0

        /** At most two retries, after 0.8s and 2s. */
        val STANDARD = ZoteroRetryPolicy(listOf(0.8, 2.0))

        /** No retries: one attempt, then the error surfaces as-is. */
        val NONE = ZoteroRetryPolicy(emptyList())

        /** Ceiling on one attempt, in seconds. */
        const val REQUEST_TIMEOUT_SECONDS = 60L

        /** A read known to be slow gets this in place of [REQUEST_TIMEOUT_SECONDS]. */
        const val PATIENT_TIMEOUT_SECONDS = 120L

        /** What a relayed read is willing to wait, in seconds. */
        const val RELAY_PATIENCE_SECONDS = 20L

        /** How long the line counts as down after [ZoteroReadRelay.noteLineDown]. */
        const val LINE_DOWN_MS = 60_000L

        /** Classifies how much of a request [error] proves was delivered. */
        fun loss(error: IOException, requestLeft: Boolean): Loss = when {
            // Checked before the handshake case so an unverified peer is fatal without walking the
            // cause chain.
            error is SSLPeerUnverifiedException -> Loss.FATAL
            // Certificate failures anywhere in the cause chain are fatal.
            error is SSLHandshakeException &&
                generateSequence<Throwable>(error) { it.cause }
                    .any { it is CertificateException } -> Loss.FATAL

            // These errors recur unchanged on every attempt.
            error is ProtocolException || error is UnknownServiceException -> Loss.FATAL
            error is SocketTimeoutException ->
                if (requestLeft) Loss.TIMED_OUT else Loss.NEVER_CONNECTED_IN_TIME
            // Checked after SocketTimeoutException because that is a subclass; any other
            // interrupted I/O is not retried.
            error is InterruptedIOException -> Loss.FATAL
            // A cancelled call must not be retried.
            error.message == "Canceled" -> Loss.FATAL
            // Once bytes left, the server may have acted on the request, so only reads may repeat
            // it.
            requestLeft -> Loss.DROPPED
            else -> Loss.NEVER_SENT
        }

        /**
         * Whether a method only reads, so repeating an unacknowledged request
         * is safe.
         */
        fun isRead(method: String): Boolean =
            method.equals("GET", ignoreCase = true) || method.equals("HEAD", ignoreCase = true)
    }
}

/** A cancelled OkHttp call surfaces as a bare IOException("Canceled"); that is not a network fault. */
fun isOkHttpCancel(error: IOException): Boolean = error.message == "Canceled"

package com.bradania.mendeley.mendeley

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownServiceException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * The pauses between a Mendeley request and its next attempt.
 *
 * [pauses] holds the pause before each further attempt: the first
 * entry follows the first attempt, and once the list runs out the
 * failure surfaces instead.
 *
 * Reads (GET and HEAD) are repeated after server errors and lost
 * connections. A write is repeated only when it cannot have reached
 * the library, or when the server answered 503.
 */
data class MendeleyRetryPolicy(
    val pauses: List<Double>,
) {
    /**
     * The pause after an HTTP [status], or null when the answer
     * should surface instead.
     *
     * A 503 waits for the server's [retryAfter] when it gives one, but
     * never less than the pause, and surfaces when that wait exceeds
     * [LONGEST_SERVER_WAIT]. 500, 502 and 504 are repeated for reads
     * only; every other status surfaces.
     */
    fun pauseAfter(status: Int, retryAfter: Double?, method: String, attemptsMade: Int): Double? {
        // attemptsMade counts from 1, so after the first attempt the first pause applies; with
        // STANDARD the third attempt finds nothing and surfaces.
        val pause = pauses.getOrNull(attemptsMade - 1) ?: return null

        when (status) {
            503 -> {
                if (retryAfter == null) return pause

                // Written as a negated comparison so a NaN wait also surfaces rather than being
                // waited out.
                if (!(retryAfter <= LONGEST_SERVER_WAIT)) return null

                // Example: a server wait of 0.5 after the first attempt still pauses 0.8; a wait
                // of 3.0 pauses 3.0.
                return maxOf(retryAfter, pause)
            }
            // Reaching the end of this branch means a read, which falls through to the plain
            // pause.
            500, 502, 504 -> if (!isRead(method = method)) return null

            else -> return null
        }

        return pause
    }

    /**
     * The pause after a connection that failed, or null when the
     * failure should surface instead.
     *
     * [requestLeft] tells whether the request had already gone out;
     * see [loss] for how the failure is read.
     */
    fun pauseAfter(
        error: IOException,
        requestLeft: Boolean,
        method: String,
        attemptsMade: Int,
    ): Double? {
        // Out of pauses means the failure surfaces whatever the loss was.
        val pause = pauses.getOrNull(attemptsMade - 1) ?: return null
        return when (loss(error, requestLeft)) {
            Loss.NEVER_SENT -> pause
            // a connect that ran out of time gets one more try
            Loss.NEVER_CONNECTED_IN_TIME -> if (attemptsMade == 1) pause else null
            // the request may have landed, so only reads are repeated
            Loss.DROPPED -> if (!isRead(method = method)) null else pause
            // A read that timed out after sending gets a single further try, like a connect
            // timeout.
            Loss.TIMED_OUT -> if (!isRead(method = method) || attemptsMade != 1) null else pause
            Loss.FATAL -> null
        }
    }

    /**
     * The pause before a fresh grant and another attempt, or null when
     * the failure should surface instead.
     *
     * Only after the first attempt, and only when the request never
     * reached the library.
     */
    fun pauseBeforeGrantAgain(
        error: IOException,
        requestLeft: Boolean,
        attemptsMade: Int,
    ): Double? {
        // A fresh grant is tried once at most, so later attempts never reach it.
        if (attemptsMade != 1) return null
        val pause = pauses.firstOrNull() ?: return null
        return when (loss(error, requestLeft)) {
            // Only losses that happened before the request went out can be repeated after a new
            // grant, whatever the method.
            Loss.NEVER_SENT, Loss.NEVER_CONNECTED_IN_TIME -> pause

            Loss.DROPPED, Loss.TIMED_OUT, Loss.FATAL -> null
        }
    }

    /**
     * What a failed connection says about the library's side of it.
     *
     * [NEVER_SENT]: lost before the request went out.
     * [NEVER_CONNECTED_IN_TIME]: timed out before the request went out.
     * [DROPPED]: lost after the request went out.
     * [TIMED_OUT]: timed out after the request went out.
     * [FATAL]: another attempt cannot help.
     */
    enum class Loss { NEVER_SENT, NEVER_CONNECTED_IN_TIME, DROPPED, TIMED_OUT, FATAL }

    companion object {
        /**
         * Two pauses allow three attempts in all: 0.8 seconds after the first, 2.0 after the
         * second.
         */
        val STANDARD = MendeleyRetryPolicy(listOf(0.8, 2.0))

        /**
         * With no pauses every failure surfaces on the first attempt.
         */
        val NONE = MendeleyRetryPolicy(emptyList())

        /** The longest server-given wait a 503 is waited out for. */
        const val LONGEST_SERVER_WAIT = 5.0

        /** The longer timeout, in seconds, for calls allowed to run long. */
        const val PATIENT_TIMEOUT_SECONDS = 120L

        /** The timeout, in seconds, for every other call. */
        const val REQUEST_TIMEOUT_SECONDS = 60L

        /**
         * Order matters: the SSL and timeout checks must precede the InterruptedIOException check,
         * because SocketTimeoutException is an InterruptedIOException.
         */
        fun loss(error: IOException, requestLeft: Boolean): Loss = when {
            // the peer could not be verified; another try meets the same peer
            error is SSLPeerUnverifiedException -> Loss.FATAL

            // a handshake that failed over a certificate fails the same way again
            error is SSLHandshakeException &&
                generateSequence<Throwable>(error) { it.cause }
                    .any { it is CertificateException } -> Loss.FATAL

            // These fail the same way on every attempt, so they never count as a lost connection.
            error is ProtocolException || error is UnknownServiceException -> Loss.FATAL

            error is SocketTimeoutException ->
                if (requestLeft) Loss.TIMED_OUT else Loss.NEVER_CONNECTED_IN_TIME

            // interrupted or cancelled on this side rather than lost on the network
            error is InterruptedIOException || error.isOkHttpCancel() -> Loss.FATAL

            // Any other IOException is read by whether the request went out.
            requestLeft -> Loss.DROPPED

            else -> Loss.NEVER_SENT
        }

        /** A read is a GET or a HEAD, in any case. */
        fun isRead(method: String): Boolean =
            method.equals("GET", ignoreCase = true) || method.equals("HEAD", ignoreCase = true)
    }
}

package com.bradania.mendeley.mendeley

import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.security.cert.CertificateException
import kotlin.math.max

// This decides one thing: given how a request failed and how many tries it has already
// had, is it worth trying again, and how long should the caller wait first.
//
// Reads (GET, HEAD) are safe to repeat; other methods are only retried when the request
// never reached the server.
data class MendeleyRetryPolicy(
  /** Seconds to sleep before attempt *n+1*, indexed by the attempt that just failed: [0] is before the second attempt. */
  val pauses: List<Double>,
) {
  fun pauseAfter(
    error: java.io.IOException,
    requestLeft: Boolean,
    method: String,
    attemptsMade: Int,
  ): Double? {
    // zero attempts would mean no request was ever made; nothing to back off from
    val pause = pauses.getOrNull(attemptsMade - 1) ?: return null
    // Timeouts after the request left are retried once for reads only, since a slow server may
    // have run the request and a second wait rarely helps.
    return when (loss(error, requestLeft)) {
      Loss.TIMED_OUT -> pause.takeIf { isRead(method) && attemptsMade == 1 }
      // The server may already have executed a dropped request, so only reads are repeated.
      Loss.DROPPED -> pause.takeIf { isRead(method) }
      // Never reached the server — safe to retry whatever the method is
      Loss.NEVER_SENT -> pause
      // Retried once only, whatever the method is
      Loss.NEVER_CONNECTED_IN_TIME -> pause.takeIf { attemptsMade == 1 }
      Loss.FATAL -> null
    }
  }

  fun pauseAfter(
    status: Int,
    retryAfter: Double?,
    method: String,
    attemptsMade: Int,
  ): Double? {
    // Attempt 1 maps to pauses[0]; once attemptsMade passes the list's size no pause exists and
    // the request is not retried.
    val pause = pauses.getOrNull(attemptsMade - 1) ?: return null

    return when (status) {
      // 503 honours Retry-After, waiting at least the usual pause;
      // a Retry-After above LONGEST_SERVER_WAIT seconds is not retried
      503 ->
        if (retryAfter == null) {
          pause
        } else if (retryAfter <= MendeleyRetryPolicy.LONGEST_SERVER_WAIT) {
          // With the standard pauses, a Retry-After of 0.5 after the first attempt still waits 0.8
          // seconds; a Retry-After of 3 waits 3.
          max(retryAfter, pause)
        } else {
          null
        }
      // These errors may come after the server acted, so only reads are repeated.
      500, 502, 504 -> pause.takeIf { isRead(method) }
      else -> null
    }
  }

    enum class Loss {
      /** The connection died before the request left — never reached the server. */
      NEVER_SENT,

      /** No connection was established in time; retried once. */
      NEVER_CONNECTED_IN_TIME,

      /** Died after the request left; it may have executed server-side even though we got no response. */
      DROPPED,

      /** A socket timeout after the request left. */
      TIMED_OUT,

      /** Not a transient failure, so it is never retried. */
      FATAL,
    }

  companion object {
    const val LONGEST_SERVER_WAIT = 5.0

    /** Up to two retries, after 0.8 and 2 seconds. */
    val STANDARD: MendeleyRetryPolicy = MendeleyRetryPolicy(listOf(0.8, 2.0))

    /** Never retries. */
    val NONE: MendeleyRetryPolicy = MendeleyRetryPolicy(emptyList())

    fun loss(
      error: java.io.IOException,
      requestLeft: Boolean,
    ): Loss =
      when {
        // Certificate and identity failures will not change on retry, so they are never retried.
        error is javax.net.ssl.SSLPeerUnverifiedException -> Loss.FATAL
        error is javax.net.ssl.SSLHandshakeException &&
          generateSequence<Throwable>(error) { it.cause }
            .any { it is CertificateException } -> Loss.FATAL

        error is java.net.ProtocolException ||
          error is java.net.UnknownServiceException -> Loss.FATAL

        // The requestLeft flag splits a timeout into one that hit before sending and one that hit
        // while awaiting a reply.
        error is SocketTimeoutException ->
          if (requestLeft) Loss.TIMED_OUT else Loss.NEVER_CONNECTED_IN_TIME

        // Any other interruption (SocketTimeoutException, a subclass, is handled above)
        // is not retried.
        error is InterruptedIOException -> Loss.FATAL

        // A cancelled call is only recognisable by its message.
        error.message == "Canceled" -> Loss.FATAL

        // Remaining IO errors are judged only by whether the request had left.
        requestLeft -> Loss.DROPPED

        else -> Loss.NEVER_SENT
      }

    /**
     * Method names are compared case-insensitively, so "get" counts as a read.
     */
    fun isRead(method: String): Boolean =
      method.equals("GET", ignoreCase = true) || method.equals("HEAD", ignoreCase = true)
  }
}

package com.bradania.mendeley.library

import com.bradania.mendeley.mendeley.MendeleyApiException
import com.bradania.mendeley.mendeley.MendeleyAuthException

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import org.json.JSONException

/**
 * What happened to one catalogue folder, told in terms the walk can act on.
 */
internal enum class CatalogFolderFailure {
    /** Upstream answered 404. */
    GONE,
    /** Any other upstream answer or unrecognised failure: retryable. */
    TRANSIENT,
    /** The connection broke or timed out. */
    INTERRUPTED,
    /** Authentication failed without signing out, or upstream answered 401. */
    AUTH,
    /**
     * Authentication failed and the user is signed out.
     */
    SIGNED_OUT,
    /** Upstream answered 429. */
    RATE_LIMITED,
    /**
     * The host could not be resolved or the connection was refused.
     */
    OFFLINE,
    /** The coroutine was cancelled. */
    CANCELLED;

    companion object {
        fun classify(error: Throwable): CatalogFolderFailure = when {
            // Checked first so cancellation is never reported as a transient or network failure.
            error is CancellationException -> CANCELLED
            error is MendeleyAuthException -> if (error.signedOut) SIGNED_OUT else AUTH
            // A 401 arriving as an API error counts as AUTH, not SIGNED_OUT, because signedOut is
            // known only on MendeleyAuthException.
            error is MendeleyApiException -> when (error.code) {
                404 -> GONE
                429 -> RATE_LIMITED
                401 -> AUTH
                else -> TRANSIENT
            }
            // Order matters: these are SocketException subtypes in java.net, so they must be
            // matched before the INTERRUPTED branch.
            error is UnknownHostException || error is ConnectException -> OFFLINE
            error is SocketTimeoutException
                || error is InterruptedIOException
                || error is SocketException -> INTERRUPTED
            else -> TRANSIENT
        }

        /**
         * Whether this failure is an answer from the server rather than from
         * the wire.
         */
        fun isServerAnswer(error: Throwable): Boolean = when (error) {
            is MendeleyApiException -> error.code > 0
            is JSONException -> true
            else -> false
        }
    }
}

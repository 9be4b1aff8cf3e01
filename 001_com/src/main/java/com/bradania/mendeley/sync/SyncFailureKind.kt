package com.bradania.mendeley.sync

import com.bradania.mendeley.mendeley.MendeleyApiException
import com.bradania.mendeley.mendeley.isOkHttpCancel
import com.bradania.mendeley.webdav.WebDavError
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.FileSystemException
import java.util.concurrent.CancellationException

/** Why a sync attempt failed. */
enum class SyncFailureKind {
    /** The user cancelled / the worker was stopped. */
    CANCELLED,
    /** No usable network. */
    OFFLINE,
    /** The server couldn't be reached or answered with a transient error. */
    UNREACHABLE,
    /**
     * Everything else, including anything we can't classify. This is the default: nothing
     * counts as transient unless it is recognised as such.
     */
    OTHER;

    /** True when the failure is expected to resolve by itself. */
    val clearsOnItsOwn: Boolean get() = this == OFFLINE || this == UNREACHABLE

    companion object {
        /**
         * Classifies [error]. [offline] lets the caller pass the network verdict; by default it
         * reads [DeviceNetwork].
         */
        fun of(error: Throwable, offline: Boolean = DeviceNetwork.isOffline()): SyncFailureKind =
            when (error) {
                is CancellationException -> CANCELLED
                is MendeleyApiException -> when {
                    // 408, 429 and any 5xx are treated as transient; other API codes, such as 404,
                    // are treated as permanent.
                    error.code == 408 || error.code == 429 || error.code in 500..599 -> UNREACHABLE
                    else -> OTHER
                }
                is WebDavError -> ofWebDav(error, offline)
                // Local problems — a file was moved, or we ran out of disk — no amount of
                // retrying the network will change the result.
                is FileNotFoundException, is FileSystemException -> OTHER
                is IOException -> when {
                    // An OkHttp cancel surfaces as an IOException, so it must be checked before
                    // the offline test, or a user cancel made while offline would read as OFFLINE.
                    isOkHttpCancel(error) -> CANCELLED
                    // The offline check comes before the UNREACHABLE fallback, so any network
                    // IOException on a device without connectivity reports OFFLINE.
                    offline -> OFFLINE
                    // Refused connection, DNS failure, torn read, timeout: likely transient.
                    else -> UNREACHABLE
                }
                else -> OTHER
            }

        /**
         * Unlike the Mendeley branch, 429 is absent here because rate limiting arrives as its own
         * RateLimited case.
         */
        private fun ofWebDav(error: WebDavError, offline: Boolean): SyncFailureKind = when (error) {
            is WebDavError.Unreachable -> if (offline) OFFLINE else UNREACHABLE
            // A failed handshake may be transient; any other TLS failure won't fix itself.
            is WebDavError.Tls -> when (error.kind) {
                // Only HANDSHAKE failures are retried; every other TLS kind falls to OTHER.
                WebDavError.Tls.Kind.HANDSHAKE -> UNREACHABLE
                else -> OTHER
            }
            // Rate limited: retrying later should work.
            is WebDavError.RateLimited -> UNREACHABLE
            // 408 and 5xx may clear up on their own; other codes mean the request was rejected.
            is WebDavError.BadResponse -> when {
                error.code == 408 || error.code in 500..599 -> UNREACHABLE
                else -> OTHER
            }
            else -> OTHER
        }
    }
}

package com.bradania.mendeley.sync

import com.bradania.mendeley.mendeley.MendeleyApiException
import com.bradania.mendeley.webdav.WebDavError
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.FileSystemException
import java.util.concurrent.CancellationException

/**
 * What kind of failure a sync attempt hit, since that decides what is worth showing.
 */
enum class SyncFailureKind {
    /** The user withdrew the run. Nothing is wrong. */
    CANCELLED,

    /** The device reports that there is no usable network. */
    OFFLINE,

    /** The network is up but the server did not answer, or asked to be tried again. */
    UNREACHABLE,

    /** A real problem — tell the user. */
    OTHER,
    ;

    /** Offline and unreachable failures go away without the user doing anything. */
    val clearsOnItsOwn: Boolean
        get() = this == OFFLINE || this == UNREACHABLE

    companion object {
        /**
         * offline defaults to a live device query; pass it explicitly to classify without touching
         * the device.
         */
        fun of(
            error: Throwable,
            offline: Boolean = DeviceNetwork.isOffline,
        ): SyncFailureKind = when {
            // Checked first, so a cancellation is never reported as an outage, whatever else it
            // might also be.
            error is CancellationException -> CANCELLED

            // Any other API status, including 4xx client errors, is treated as a real problem.
            error is MendeleyApiException -> when (error.code) {
                // 408 / 429 / 5xx: the request was fine, the server was not.
                408, 429, in 500..599 -> UNREACHABLE
                else -> OTHER
            }

            error is WebDavError -> when (error) {
                // The host did not answer; whether the device is offline decides which.
                is WebDavError.Unreachable -> if (offline) OFFLINE else UNREACHABLE

                // A failed handshake counts as the server not answering; any other TLS
                // failure is reported.
                is WebDavError.Tls ->
                    if (error.kind == WebDavError.Tls.Kind.HANDSHAKE) UNREACHABLE else OTHER

                // The server asked to be left alone for a while.
                is WebDavError.RateLimited -> UNREACHABLE

                // Only the statuses that say "ask again" count as the server not answering.
                is WebDavError.BadResponse ->
                    if (error.code == 408 || error.code in 500..599) UNREACHABLE else OTHER

                else -> OTHER
            }

            // The file is gone. That is not an outage.
            error is FileNotFoundException ||
                error is FileSystemException
            -> OTHER

            // Must stay after the file checks: FileNotFoundException and FileSystemException are
            // IOExceptions and would otherwise be read as network trouble.
            error is IOException -> when {
                // A cancelled call surfaces as an IOException with this message.
                error.message == "Canceled" -> CANCELLED
                // With no other sign, a plain I/O failure is an outage, and the device's network
                // state picks which kind.
                offline -> OFFLINE
                else -> UNREACHABLE
            }

            else -> OTHER
        }
    }
}

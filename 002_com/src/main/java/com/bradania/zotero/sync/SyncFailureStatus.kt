package com.bradania.zotero.sync

import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.zotero.ZoteroApiException
import com.bradania.zotero.zotero.ZoteroConflictException
import com.bradania.zotero.zotero.ZoteroDecodingException
import com.bradania.zotero.zotero.ZoteroRateLimitedException
import com.bradania.zotero.zotero.ZoteroServiceUnavailableException

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.file.FileSystemException
import java.util.concurrent.CancellationException

/**
 * The status a failure maps to, written out as its [wire] string.
 *
 * Null means the failure gets no status, for instance a cancelled run.
 */
enum class SyncFailureStatus(val wire: String) {
    /** The device has no network. */
    OFFLINE("offline"),

    TIMEOUT("timeout"),

    /** Refused or dead connections, reset streams, TLS trouble. */
    CONNECTION("connection"),

    RATE_LIMITED("rate_limited"),

    /** The server is up but not ready for work. */
    UNAVAILABLE("unavailable"),

    SERVER("server"),

    CONFLICT("conflict"),

    /**
     * The server declined this request: the credentials are wrong, access is
     * forbidden, the resource is gone, the account is full or the file too large.
     */
    REFUSED("refused"),

    /** The server answered, but not in a shape the step understands. */
    DECODE("decode"),

    LOCKED("locked"),

    PARTIAL("partial"),

    ;

    companion object {
        /**
         * Order matters: the specific Zotero exceptions must be matched before the general
         * ZoteroApiException, or they would fall to ofStatus.
         */
        fun of(error: Throwable, offline: Boolean = DeviceNetwork.isOffline()): SyncFailureStatus? = when {
            error is CancellationException -> null
            error is ZoteroRateLimitedException -> RATE_LIMITED
            error is ZoteroServiceUnavailableException -> UNAVAILABLE
            error is ZoteroDecodingException -> DECODE
            error is ZoteroConflictException -> CONFLICT
            error is ZoteroApiException -> ofStatus(error.code)
            error is WebDavError -> ofWebDav(error, offline)
            // Local file problems get no status.
            error is FileNotFoundException || error is FileSystemException -> null

            // Offline wins over the error's own kind, so a timeout while offline shows as OFFLINE.
            error is IOException -> when {
                offline -> OFFLINE
                // InterruptedIOException covers socket timeouts, hence TIMEOUT rather than
                // CONNECTION.
                error is InterruptedIOException -> TIMEOUT

                else -> CONNECTION
            }

            else -> null
        }

        /** Maps an http status code; null for codes none of the statuses cover. */
        fun ofStatus(code: Int): SyncFailureStatus? = when (code) {
            // Specific codes come before the ranges: 408 and 429 would otherwise be REFUSED and
            // 503 would be SERVER.
            408 -> TIMEOUT
            429 -> RATE_LIMITED
            503 -> UNAVAILABLE
            // 412 is a failed precondition on a version, so it counts as a conflict, not a
            // refusal.
            409, 412 -> CONFLICT
            in 500..599 -> SERVER
            in 400..499 -> REFUSED
            else -> null
        }

        private fun ofWebDav(error: WebDavError, offline: Boolean): SyncFailureStatus? = when (error) {
            is WebDavError.Unreachable -> when {
                offline -> OFFLINE

                // While online, a timeout reason is split out from the other unreachable causes.
                error.reason == WebDavError.Unreachable.Reason.TIMEOUT -> TIMEOUT

                else -> CONNECTION
            }
            // A cleartext refusal gets no status; other TLS trouble is a connection problem.
            is WebDavError.Tls -> when (error.kind) {
                // A cleartext refusal is a local setting, not a server or network problem, so it
                // gets no status.
                WebDavError.Tls.Kind.CLEARTEXT -> null

                else -> CONNECTION
            }
            is WebDavError.RateLimited -> RATE_LIMITED
            is WebDavError.BadResponse -> ofStatus(error.code)
            is WebDavError.Auth,
            is WebDavError.Forbidden,
            is WebDavError.NotFound,
            is WebDavError.InsufficientStorage,
            is WebDavError.TooLarge,
            -> REFUSED

            is WebDavError.InvalidZip,
            is WebDavError.FileNotInZip,
            is WebDavError.HashMismatch,
            -> DECODE

            else -> null
        }
    }
}

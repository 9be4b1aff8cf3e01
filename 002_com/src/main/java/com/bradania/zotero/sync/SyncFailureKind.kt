package com.bradania.zotero.sync

import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.zotero.ZoteroApiException
import com.bradania.zotero.zotero.isOkHttpCancel

import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.FileSystemException
import java.util.concurrent.CancellationException

/**
 * Which failures are worth waiting out and trying again, as opposed to reporting now.
 *
 * Errors from the webdav paths and from the Zotero api map onto the same answers.
 * Only OFFLINE and UNREACHABLE clear on their own.
 */
enum class SyncFailureKind {
    /** The pass was asked to stop; stopping is not a syncing problem. */
    CANCELLED,

    /** The device has no network. */
    OFFLINE,

    /** The device is fine and the server is not answering. */
    UNREACHABLE,

    /** Anything we would not retry. */
    OTHER,

    ;

    val clearsOnItsOwn: Boolean get() = this == OFFLINE || this == UNREACHABLE

    companion object {
        /**
         * Order matters: local file errors are IOExceptions too, so they must be matched before
         * the general IOException branch.
         */
        fun of(error: Throwable, offline: Boolean = DeviceNetwork.isOffline()): SyncFailureKind = when (error) {
            is CancellationException -> CANCELLED
            is ZoteroApiException -> when (error.code) {
                // Timeouts, rate limits and server errors are treated as the server not answering,
                // so the pass waits; other codes are reported at once.
                408, 429, in 500..599 -> UNREACHABLE

                else -> OTHER
            }

            is WebDavError -> ofWebDav(error, offline)
            // Local file problems are not retried.
            is FileNotFoundException, is FileSystemException -> OTHER
            // Anything else at the transport is the transport.
            is IOException -> when {
                // An OkHttp cancel arrives as an IOException and is matched first so it is not
                // mistaken for being offline.
                isOkHttpCancel(error) -> CANCELLED
                offline -> OFFLINE

                else -> UNREACHABLE
            }

            else -> OTHER
        }

        private fun ofWebDav(error: WebDavError, offline: Boolean): SyncFailureKind = when (error) {
            is WebDavError.Unreachable -> when {
                offline -> OFFLINE

                else -> UNREACHABLE
            }
            // Only a failed handshake is worth waiting out; other TLS trouble is not.
            is WebDavError.Tls -> when (error.kind) {
                // A handshake can fail from a bad network; other TLS kinds repeat on every try.
                WebDavError.Tls.Kind.HANDSHAKE -> UNREACHABLE

                else -> OTHER
            }
            is WebDavError.RateLimited -> UNREACHABLE
            is WebDavError.BadResponse -> when (error.code) {
                // 429 is absent here because webdav rate limiting arrives as its own RateLimited
                // error.
                408, in 500..599 -> UNREACHABLE

                else -> OTHER
            }

            else -> OTHER
        }
    }
}

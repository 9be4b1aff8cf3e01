/*
 * Turns a listing or download error into a problem code, with an optional HTTP status and an
 * app-token flag, then sorts that code into analytics buckets for verification or download.
 * ofListing and ofDownload handle the cases where the two operations differ and pass the rest to
 * common, which gets the code from problem and sets appToken only for Auth errors.
 */
package com.bradania.mendeley.webdav

import com.bradania.mendeley.observability.Analytics

/**
 * What went wrong with a WebDAV listing or download, mapped from [WebDavError] and
 * bucketed for analytics.
 */
enum class WebDavProblem {
    UNREACHABLE, TLS, CLEARTEXT, AUTH, FORBIDDEN, NOT_FOUND, NOT_DAV,
    RATE_LIMITED, SERVER, TOO_MANY, GONE, TOO_LARGE, NOT_PDF, OTHER;

    /** Analytics bucket for a failed server verification. */
    val verifyOutcome: Analytics.WebDavVerify
        get() = when (this) {
            AUTH -> Analytics.WebDavVerify.AUTH
            FORBIDDEN -> Analytics.WebDavVerify.FORBIDDEN
            NOT_FOUND -> Analytics.WebDavVerify.PARENT_MISSING
            NOT_DAV -> Analytics.WebDavVerify.NOT_DAV
            UNREACHABLE -> Analytics.WebDavVerify.UNREACHABLE
            TLS, CLEARTEXT -> Analytics.WebDavVerify.TLS
            else -> Analytics.WebDavVerify.OTHER
        }

    /**
     * Download bucket: TLS and CLEARTEXT share NETWORK with UNREACHABLE, while FORBIDDEN,
     * NOT_FOUND and the rest fall into OTHER.
     */
    val downloadOutcome: Analytics.WebDavDownload
        get() = when (this) {
            AUTH -> Analytics.WebDavDownload.AUTH
            UNREACHABLE, TLS, CLEARTEXT -> Analytics.WebDavDownload.NETWORK
            GONE -> Analytics.WebDavDownload.NOT_ON_SERVER
            RATE_LIMITED -> Analytics.WebDavDownload.RATE_LIMITED
            else -> Analytics.WebDavDownload.OTHER
        }

    /**
     * Only SERVER failures get a status here, so toString gives for example Failure(SERVER, 503)
     * or Failure(AUTH, app token).
     */
    class Failure(val problem: WebDavProblem, val status: Int? = null, val appToken: Boolean = false) {
        override fun toString(): String =
            "Failure(" + problem + (status?.let { ", $it" } ?: "") +
                (if (appToken) ", app token" else "") + ")"
    }

    companion object {
        /**
         * TooLarge becomes TOO_MANY here but TOO_LARGE in ofDownload; for example, BadResponse 502
         * gives SERVER with status 502, and 400 gives NOT_DAV.
         */
        fun ofListing(error: Throwable): Failure = when (error) {
            is WebDavError.TooLarge -> Failure(TOO_MANY)
            // Server errors keep their status; any other bad response means the endpoint isn't WebDAV.
            is WebDavError.BadResponse -> if (error.code in 500..599) {
                Failure(SERVER, status = error.code)
            } else {
                Failure(NOT_DAV)
            }
            else -> common(error)
        }

        /**
         * NotFound is caught before common, so a missing file is GONE here, and a non-5xx
         * BadResponse is OTHER rather than NOT_DAV.
         */
        fun ofDownload(error: Throwable): Failure = when (error) {
            is WebDavError.TooLarge -> Failure(TOO_LARGE)
            is WebDavError.NotFound -> Failure(GONE)
            is NotAPdf -> Failure(NOT_PDF)
            is WebDavError.BadResponse -> if (error.code in 500..599) {
                Failure(SERVER, status = error.code)
            } else {
                Failure(OTHER)
            }
            else -> common(error)
        }

        private fun common(error: Throwable): Failure = Failure(
            problem = problem(error),
            appToken = error is WebDavError.Auth && error.appToken,
        )

        /**
         * NotFound, ParentMissing and DirMissing all become NOT_FOUND, and any throwable not
         * listed is OTHER.
         */
        private fun problem(error: Throwable): WebDavProblem = when (error) {
            is WebDavError.Unreachable -> UNREACHABLE
            is WebDavError.Tls ->
                if (error.kind == WebDavError.Tls.Kind.CLEARTEXT) CLEARTEXT else TLS
            is WebDavError.Auth -> AUTH
            is WebDavError.Forbidden -> FORBIDDEN
            is WebDavError.NotFound, is WebDavError.ParentMissing, is WebDavError.DirMissing ->
                NOT_FOUND
            is WebDavError.NotDav -> NOT_DAV
            is WebDavError.RateLimited -> RATE_LIMITED
            else -> OTHER
        }
    }
}

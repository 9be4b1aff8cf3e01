package com.bradania.mendeley.webdav

import com.bradania.mendeley.observability.Analytics

/**
 * What went wrong with a WebDAV request, named the way the rest of the
 * app names it, above the protocol-level [WebDavError].
 */
enum class WebDavProblem {
    /** The server could not be reached. */
    UNREACHABLE,

    /** TLS failed. */
    TLS,
    /**
     * Produced only from a TLS error whose kind is CLEARTEXT; every other TLS kind maps to TLS.
     */
    CLEARTEXT,
    AUTH,
    FORBIDDEN,
    NOT_FOUND,

    /** Something answered, and it was not the service the address names. */
    NOT_DAV,

    /**
     * Reported on its own in download analytics but falls into OTHER for verification.
     */
    RATE_LIMITED,

    /** A 5xx answer. */
    SERVER,

    /** The listing was too large. */
    TOO_MANY,

    /** The file is no longer on the server. */
    GONE,

    /** The file was too large to download. */
    TOO_LARGE,

    /** The downloaded file is not a PDF. */
    NOT_PDF,
    /**
     * Fallback for any error not matched above, including non-5xx bad answers to a download.
     */
    OTHER,
    ;

    /** One answer to "why did this stop", so both routes say the same thing. */
    class Failure(val problem: WebDavProblem, val status: Int? = null, val appToken: Boolean = false) {
        /**
         * The status is printed only when present, for example "Failure(SERVER, 503)" or
         * "Failure(AUTH)".
         */
        override fun toString() = "Failure($problem${status?.let { ", $it" }.orEmpty()})"
    }

    /** This problem as the analytics outcome of verifying a server. */
    val verifyOutcome: Analytics.WebDavVerify
        get() = when (this) {
            AUTH -> Analytics.WebDavVerify.AUTH
            FORBIDDEN -> Analytics.WebDavVerify.FORBIDDEN
            NOT_DAV -> Analytics.WebDavVerify.NOT_DAV
            // A missing path during verification is reported as the parent folder being missing.
            NOT_FOUND -> Analytics.WebDavVerify.PARENT_MISSING
            // Cleartext refusals are counted with TLS failures in verification analytics.
            TLS, CLEARTEXT -> Analytics.WebDavVerify.TLS
            UNREACHABLE -> Analytics.WebDavVerify.UNREACHABLE
            else -> Analytics.WebDavVerify.OTHER
        }

    /** This problem as the analytics outcome of a download. */
    val downloadOutcome: Analytics.WebDavDownload
        get() = when (this) {
            AUTH -> Analytics.WebDavDownload.AUTH
            // Download analytics do not separate TLS, cleartext and reachability; all three count
            // as network failures.
            TLS, CLEARTEXT, UNREACHABLE -> Analytics.WebDavDownload.NETWORK
            GONE -> Analytics.WebDavDownload.NOT_ON_SERVER
            RATE_LIMITED -> Analytics.WebDavDownload.RATE_LIMITED
            else -> Analytics.WebDavDownload.OTHER
        }

    /**
     * ofListing and ofDownload each handle their own cases first and defer the rest to common, so
     * shared errors map the same way on both routes.
     */
    companion object {
        /**
         * What fetching a listing said. Honest about 5xx: a server
         * failing the listing is "the server is having a bad day",
         * not "this is not a WebDAV server".
         */
        fun ofListing(error: Throwable): Failure = when {
            // Checked before BadResponse so a listing that was too large reads as TOO_MANY,
            // whatever else it might match.
            error is WebDavError.TooLarge -> Failure(TOO_MANY)
            // Only 5xx codes are kept as SERVER with their status; any other bad answer means the
            // address is not a WebDAV service.
            error is WebDavError.BadResponse -> when (error.code) {
                in 500..599 -> Failure(SERVER, error.code)

                // A real answer, and not the service the address names.
                else -> Failure(NOT_DAV)
            }

            else -> Failure(common(error))
        }

        /** What a failed download said. */
        fun ofDownload(error: Throwable): Failure = when (error) {
            is WebDavError.TooLarge -> Failure(TOO_LARGE)
            is WebDavError.NotFound -> Failure(GONE)
            is NotAPdf -> Failure(NOT_PDF)
            is WebDavError.BadResponse -> when (error.code) {
                in 500..599 -> Failure(SERVER, error.code)
                else -> Failure(OTHER)
            }

            else -> Failure(common(error))
        }

        /** The errors a listing and a download read the same way. */
        private fun common(error: Throwable): WebDavProblem = when (error) {
            is WebDavError.Unreachable -> UNREACHABLE
            is WebDavError.Tls ->
                if (error.kind == WebDavError.Tls.Kind.CLEARTEXT) CLEARTEXT else TLS

            is WebDavError.Auth -> AUTH
            is WebDavError.Forbidden -> FORBIDDEN
            is WebDavError.NotFound,
            is WebDavError.ParentMissing,
            is WebDavError.DirMissing,
            -> NOT_FOUND

            is WebDavError.NotDav -> NOT_DAV
            is WebDavError.RateLimited -> RATE_LIMITED
            else -> OTHER
        }
    }
}

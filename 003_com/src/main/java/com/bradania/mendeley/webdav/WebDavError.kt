package com.bradania.mendeley.webdav

import com.bradania.mendeley.util.causeChain
import java.io.IOException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Headers

/**
 * Why a WebDAV call failed, collapsed to a fixed set of cases. [wire] is the stable key
 * identifying the case; the message adds the optional detail in parentheses.
 */
sealed class WebDavError(
    val wire: String,
    detail: String? = null,
) : Exception(if (detail == null) wire else "$wire ($detail)") {

    /**
     * 404 on the requested resource itself.
     */
    class NotFound : WebDavError("not_found")

    /** 401 — wrong username/password. */
    class Auth : WebDavError("auth")

    /** 403 — credentials were fine but the operation wasn't permitted. */
    class Forbidden : WebDavError("forbidden")

    /** A path segment along the way doesn't exist. */
    class ParentMissing : WebDavError("parent_missing")

    /** 413 — the server refuses a request this large. */
    class TooLarge : WebDavError("too_large")

    /**
     * 507 from the server.
     */
    class InsufficientStorage : WebDavError("insufficient_storage")

    /** 429, or 503 with a usable `Retry-After`. */
    class RateLimited(val retryAfterMs: Long?) : WebDavError("rate_limited", retryAfterMs?.let { "$it ms" })

    /** The server answered with a status that has no more specific case. */
    class BadResponse(val code: Int) : WebDavError("bad_response", "HTTP $code")

    /** The response did not come from a WebDAV server. */
    class NotDav : WebDavError("not_dav")

    /** The expected folder doesn't exist; [canCreate] tells whether it may be created. */
    class DirMissing(val canCreate: Boolean) : WebDavError("dir_missing")

    /**
     * The kind's wire value becomes the detail in the message, for example "tls (expired)".
     */
    class Tls(val kind: Kind) : WebDavError("tls", kind.wire) {
        enum class Kind(val wire: String) {
            UNTRUSTED("untrusted"),
            EXPIRED("expired"),
            HOSTNAME("hostname"),
            HANDSHAKE("handshake"),
            CLEARTEXT("cleartext"),
        }
    }

    /**
     * The reason's wire value becomes the detail, for example "unreachable (timeout)".
     */
    class Unreachable(val reason: Reason) : WebDavError("unreachable", reason.wire) {
        enum class Reason(val wire: String) {
            NO_HOST("no_host"),
            REFUSED("refused"),
            TIMEOUT("timeout"),
            DROPPED("dropped"),
        }
    }

    /**
     * The downloaded archive could not be read as a zip.
     */
    class InvalidZip : WebDavError("invalid_zip")

    class FileNotInZip : WebDavError("file_not_in_zip")

    /**
     * The content's hash did not match the expected one.
     */
    class HashMismatch : WebDavError("hash_mismatch")

    companion object {
        /**
         * 503 without a parseable Retry-After, and every code not listed, become BadResponse
         * carrying the code. A 429 stays RateLimited even when the delay is unknown.
         */
        fun forStatus(code: Int, headers: Headers, nowMillis: Long = System.currentTimeMillis()): WebDavError =
            when (code) {
                401 -> Auth()
                403 -> Forbidden()
                404 -> NotFound()
                413 -> TooLarge()
                429 -> RateLimited(retryAfterMs(headers["Retry-After"], nowMillis))
                507 -> InsufficientStorage()
                // 503 only counts as rate limiting when the server says when to come back.
                503 -> retryAfterMs(headers["Retry-After"], nowMillis)?.let { RateLimited(it) } ?: BadResponse(code)
                else -> BadResponse(code)
            }

        /** Translates what OkHttp throws into something a person can act on. */
        fun forTransport(e: IOException): WebDavError = when (e) {
            is java.net.UnknownServiceException -> Tls(Tls.Kind.CLEARTEXT)
            is SSLPeerUnverifiedException -> Tls(Tls.Kind.HOSTNAME)
            is SSLException -> Tls(e.tlsKind())
            is java.net.UnknownHostException -> Unreachable(Unreachable.Reason.NO_HOST)
            is java.net.ConnectException, is java.net.NoRouteToHostException ->
                Unreachable(Unreachable.Reason.REFUSED)
            is java.io.InterruptedIOException -> Unreachable(Unreachable.Reason.TIMEOUT)
            else -> Unreachable(Unreachable.Reason.DROPPED)
        }

        /**
         * Accepts either delay seconds or an RFC 1123 date and returns milliseconds. For example,
         * " 1.5 " gives 1500, "-2" gives null, and a date already in the past gives 0. Blank or
         * missing input gives null.
         */
        fun retryAfterMs(header: String?, nowMillis: Long = System.currentTimeMillis()): Long? {
            val h = header?.trim()?.ifEmpty { null } ?: return null
            // Either delay seconds or an HTTP date.
            h.toDoubleOrNull()?.let { secs -> // NaN and Infinity are rejected
                return if (secs.isFinite() && secs >= 0) (secs * 1000).toLong() else null
            }
            // Any parse failure, including an unsupported date format, becomes null rather than an
            // exception.
            return runCatching {
                val at = ZonedDateTime.parse(h, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli()
                (at - nowMillis).coerceAtLeast(0)
            }.getOrNull()
        }

        /**
         * Classifies by walking every cause, since the certificate exception is usually nested
         * under the SSLException.
         */
        private fun SSLException.tlsKind(): Tls.Kind {
            val chain = causeChain().toList()
            // Expiry is checked first because an expired certificate also surfaces as a
            // CertPathValidatorException, which would otherwise be reported as untrusted.
            if (chain.any {
                    it is CertificateExpiredException ||
                        it is CertificateNotYetValidException ||
                        (it is CertPathValidatorException &&
                            (it.reason == CertPathValidatorException.BasicReason.EXPIRED ||
                                it.reason == CertPathValidatorException.BasicReason.NOT_YET_VALID))
                }
            ) return Tls.Kind.EXPIRED
            // Any other certificate or path validation failure counts as untrusted. Failures with
            // no certificate cause fall through to a generic handshake error.
            if (chain.any { it is CertPathValidatorException || it is CertificateException })
                return Tls.Kind.UNTRUSTED
            return Tls.Kind.HANDSHAKE
        }
    }
}

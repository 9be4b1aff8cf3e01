/*
 * Defines the closed set of WebDAV failures this package reports. Each case carries a short wire
 * code, and that code also forms the exception message, with any detail added in parentheses.
 * Three companion factories build these cases from raw inputs. forStatus maps HTTP status codes
 * and Retry-After headers, and forTransport classifies network IOExceptions. of translates the
 * client library's own error type case by case, and retryAfterMs and sslKind serve the first two.
 */
package com.bradania.zotero.webdav

import com.bradania.mendeley.util.causeChain
import com.bradania.mendeley.webdav.WebDavError as ClientError

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.net.UnknownServiceException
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
 * The message is the wire code alone or with its detail appended, so RateLimited(1500) reads
 * "rate_limited (1500 ms)" and BadResponse(500) reads "bad_response (HTTP 500)".
 */
sealed class WebDavError(val wire: String, detail: String? = null) : Exception(
    if (detail == null) wire else "$wire ($detail)",
) {
    class NotFound : WebDavError("not_found")
    class Forbidden : WebDavError("forbidden")
    /**
     * Only forStatus passes appToken through on a 401; the translation in of always leaves it
     * false.
     */
    class Auth(val appToken: Boolean = false) : WebDavError("auth")
    class TooLarge : WebDavError("too_large")
    /**
     * Null when no usable Retry-After was present, and the message then carries no detail.
     */
    class RateLimited(val retryAfterMs: Long?) :
        WebDavError("rate_limited", retryAfterMs?.let { "$it ms" })
    class InsufficientStorage : WebDavError("insufficient_storage")
    class DirMissing(val canCreate: Boolean) : WebDavError("dir_missing")
    class ParentMissing : WebDavError("parent_missing")
    class NotDav : WebDavError("not_dav")
    /**
     * The kind's wire string becomes the detail, so Tls(EXPIRED) reads "tls (expired)".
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
    class Unreachable(val reason: Reason) : WebDavError("unreachable", reason.wire) {
        enum class Reason(val wire: String) {
            NO_HOST("no_host"),
            REFUSED("refused"),
            TIMEOUT("timeout"),
            DROPPED("dropped"),
        }
    }
    class HashMismatch : WebDavError("hash_mismatch")
    class FileNotInZip : WebDavError("file_not_in_zip")
    class InvalidZip : WebDavError("invalid_zip")
    class BadResponse(val code: Int) : WebDavError("bad_response", "HTTP $code")

    companion object {
        /**
         * nowMillis can be passed in so that a date-form Retry-After is measured against a fixed
         * clock.
         */
        fun forStatus(
            code: Int,
            headers: Headers,
            nowMillis: Long = System.currentTimeMillis(),
            appToken: Boolean = false,
        ): WebDavError = when (code) {
            401 -> Auth(appToken)
            403 -> Forbidden()
            404 -> NotFound()
            413 -> TooLarge()
            // A 429 is always RateLimited, even when the header is missing or unparseable and the
            // delay is null.
            429 -> RateLimited(retryAfterMs(headers["Retry-After"], nowMillis))
            // A 503 counts as rate limiting only if Retry-After parses, so "120" gives
            // RateLimited(120000); an absent or garbled header falls back to BadResponse(503).
            503 -> retryAfterMs(headers["Retry-After"], nowMillis)?.let(::RateLimited)
                ?: BadResponse(code)
            507 -> InsufficientStorage()
            else -> BadResponse(code)
        }

        /**
         * Order matters because SSLPeerUnverifiedException is a subclass of SSLException and must
         * be matched first; any IOException not listed counts as DROPPED.
         */
        fun forTransport(e: IOException): WebDavError = when (e) {
            is UnknownServiceException -> Tls(Tls.Kind.CLEARTEXT)
            is SSLPeerUnverifiedException -> Tls(Tls.Kind.HOSTNAME)
            is SSLException -> Tls(sslKind(e))
            is UnknownHostException -> Unreachable(Unreachable.Reason.NO_HOST)
            is ConnectException, is NoRouteToHostException ->
                Unreachable(Unreachable.Reason.REFUSED)
            is InterruptedIOException -> Unreachable(Unreachable.Reason.TIMEOUT)
            else -> Unreachable(Unreachable.Reason.DROPPED)
        }

        /** The same case for what the WebDAV client (003's, which has its own kind) threw. */
        fun of(e: ClientError): WebDavError = when (e) {
            is ClientError.NotFound -> NotFound()
            is ClientError.Auth -> Auth()
            is ClientError.Forbidden -> Forbidden()
            is ClientError.ParentMissing -> ParentMissing()
            is ClientError.TooLarge -> TooLarge()
            is ClientError.InsufficientStorage -> InsufficientStorage()
            is ClientError.RateLimited -> RateLimited(e.retryAfterMs)
            is ClientError.BadResponse -> BadResponse(e.code)
            is ClientError.NotDav -> NotDav()
            is ClientError.DirMissing -> DirMissing(e.canCreate)
            is ClientError.Tls -> Tls(Tls.Kind.valueOf(e.kind.name))
            is ClientError.Unreachable -> Unreachable(Unreachable.Reason.valueOf(e.reason.name))
            is ClientError.InvalidZip -> InvalidZip()
            is ClientError.FileNotInZip -> FileNotInZip()
            is ClientError.HashMismatch -> HashMismatch()
        }

        /**
         * `Retry-After` header value: delay-seconds or an IMF-fixdate (http-date).
         * A date already in the past yields 0 ("retry now"), distinct from null / unparseable.
         */
        fun retryAfterMs(header: String?, nowMillis: Long = System.currentTimeMillis()): Long? {
            val h = header?.trim()
            if (h.isNullOrEmpty()) return null
            // A numeric value is delay-seconds and may be fractional, so "1.5" gives 1500. A
            // negative, NaN or infinite number returns null without trying the date form.
            h.toDoubleOrNull()?.let { secs ->
                return if (secs.isFinite() && secs >= 0) (secs * 1000).toLong() else null
            }
            // Anything that is not a number must parse as an RFC 1123 date; a parse failure
            // returns null.
            val whenMs = runCatching {
                ZonedDateTime.parse(h, DateTimeFormatter.RFC_1123_DATE_TIME)
            }.getOrNull()?.toInstant()?.toEpochMilli() ?: return null
            // A date 30 s after nowMillis gives 30000, and one already passed is clamped to 0.
            return maxOf(0L, whenMs - nowMillis)
        }

        /** Looks through the whole cause chain; an expiry anywhere wins over a generic trust failure. */
        private fun sslKind(e: SSLException): Tls.Kind {
            // Materialized as a list because the chain is scanned up to twice.
            val chain = e.causeChain().toList()
            if (chain.any {
                    it is CertificateExpiredException ||
                        it is CertificateNotYetValidException ||
                        (it is CertPathValidatorException &&
                            (it.reason == CertPathValidatorException.BasicReason.EXPIRED ||
                                it.reason == CertPathValidatorException.BasicReason.NOT_YET_VALID))
                }) return Tls.Kind.EXPIRED
            // When no validity problem was found, any path-validation or certificate error means
            // UNTRUSTED; an SSLException with neither in its chain is HANDSHAKE.
            return if (
                chain.any { it is CertPathValidatorException ||
                    it is CertificateException }
            ) Tls.Kind.UNTRUSTED else Tls.Kind.HANDSHAKE
        }
    }
}

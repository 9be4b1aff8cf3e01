package com.bradania.mendeley.webdav

import java.security.MessageDigest
import java.security.SecureRandom
import okhttp3.Challenge
import okhttp3.Credentials
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response

/**
 * Authentication for one WebDAV origin: Basic and Digest.
 *
 * Credentials travel only to the origin this instance was created for; requests to any other
 * origin have their Authorization header removed. [toString] reveals only the scheme in use.
 */
class WebDavAuth(
    private val credentials: WebDavCredentials,
    origin: HttpUrl,
    /** Whether the first request already carries Basic; by default only for https origins. */
    private val preemptiveBasic: Boolean = origin.isHttps,
    /** Supplies the client nonce for Digest responses. */
    private val cnonce: () -> String = ::randomCnonce,
) {
    private val scheme = origin.scheme

    private val host = origin.host

    private val port = origin.port

    /** Parameters of the Digest challenge currently answered, if any. */
    private var digest: Digest? = null

    /**
     * Without preemptive Basic, the first request goes out bare and waits for a challenge.
     */
    private var basic = preemptiveBasic

    /** Set once an authenticated exchange has completed. */
    @Volatile
    var settled = false
        private set

    /**
     * The port is compared explicitly, so the same host on another port counts as another origin.
     */
    fun sameOrigin(url: HttpUrl): Boolean =
        url.scheme == scheme && url.host == host && url.port == port

    @Synchronized
    fun authorize(request: Request): Request {
        if (!sameOrigin(request.url)) {
            // Credentials never travel cross-origin.
            return request.newBuilder().removeHeader("Authorization").build()
        }
        // An active Digest challenge takes precedence over Basic.
        val header = when (val digest = digest) {
            null -> if (basic) {
                Credentials.basic(credentials.username, credentials.password, Charsets.UTF_8)
            } else {
                null
            }

            else -> header(digest, request.method, requestUri(request.url))
                ?: if (basic) {
                    Credentials.basic(credentials.username, credentials.password, Charsets.UTF_8)
                } else {
                    null
                }
        }
        return withAuthorization(request, header)
    }

    /**
     * Answer a challenged response: advance the negotiation and replay, or stop and let the
     * 401 stand. Null means "surface the response as-is".
     */
    @Synchronized
    fun respond(request: Request, response: Response): Request? {
        // Challenges from another origin are not answered.
        if (!sameOrigin(response.request.url)) return null
        val sent = request.header("Authorization")
        val challenges = response.challenges()
        // Digest is checked before Basic, so a response offering both is answered with Digest.
        val offered = challenges.firstOrNull { it.scheme.equals("Digest", ignoreCase = true) && speaks(it) }
        return when {
            offered != null -> {
                // speaks() has already rejected challenges with a missing or empty nonce, so this
                // value is present.
                val nonce = offered.authParams["nonce"]!!
                // A stale nonce means the credentials were right but the nonce expired, so
                // replaying with the new nonce is still worthwhile.
                val stale = offered.authParams["stale"].equals("true", ignoreCase = true)
                // The nonce just sent was rejected without being marked stale: the 401 stands.
                if (sent != null && sent.startsWith("Digest ", ignoreCase = true) &&
                    sentNonce(sent) == nonce && !stale
                ) {
                    null
                } else {
                    // A new challenge builds a fresh Digest, so the nonce count starts over at
                    // zero for the new nonce.
                    digest = learn(offered)
                    authorize(request)
                }
            }

            challenges.any { it.scheme.equals("Basic", ignoreCase = true) } -> {
                // Basic was already sent and rejected: the 401 stands.
                if (sent != null && sent.startsWith("Basic ", ignoreCase = true)) {
                    null
                } else {
                    digest = null
                    // Once Basic has been challenged, it stays on for every later request to this
                    // origin.
                    basic = true
                    authorize(request)
                }
            }

            else -> null
        }
    }

    /**
     * This is set from outside once a request has succeeded. It is volatile so other threads can
     * read it without the lock.
     */
    fun markSettled() {
        settled = true
    }

    /** Challenges we can actually answer: complete parameters and an algorithm we compute. */
    private fun speaks(challenge: Challenge): Boolean {
        val params = challenge.authParams
        if (params["nonce"].isNullOrEmpty()) return false
        val algorithm = (params["algorithm"] ?: "MD5").uppercase()
        if (algorithm !in ALGORITHMS) return false
        // A challenge without qop is answered in the older form, with no qop, nc or cnonce.
        val qop = params["qop"] ?: return true
        return qop.split(',').any { it.trim().equals("auth", ignoreCase = true) }
    }

    private fun learn(challenge: Challenge): Digest = Digest(
        realm = challenge.authParams["realm"].orEmpty(),
        nonce = challenge.authParams["nonce"]!!,
        opaque = challenge.authParams["opaque"],
        algorithm = challenge.authParams["algorithm"],
        // Any offered qop is answered with "auth", the only one computed.
        qop = challenge.authParams["qop"]?.let { "auth" },
    )

    private fun header(digest: Digest, method: String, uri: String): String {
        // The count rises before each header is built, so the first request under a nonce sends
        // nc=00000001; a count of 26 is sent as 0000001a (eight hex digits).
        digest.nc += 1
        val nc = digest.nc.toString(16).padStart(8, '0')
        val algorithm = digest.algorithm ?: "MD5"
        val sess = algorithm.endsWith("-sess", ignoreCase = true)
        // A client nonce is only needed with qop or a -sess algorithm.
        val cnonce = if (digest.qop != null || sess) cnonce() else null
        val response = digestResponse(
            algorithm = algorithm,
            username = credentials.username,
            realm = digest.realm,
            password = credentials.password,
            method = method,
            uri = uri,
            nonce = digest.nonce,
            nc = nc,
            cnonce = cnonce,
            qop = digest.qop,
        )
        return buildString {
            append("Digest username=").append(quote(credentials.username))
            append(", realm=").append(quote(digest.realm))
            append(", nonce=").append(quote(digest.nonce))
            append(", uri=").append(quote(uri))
            // The algorithm is echoed only when the server named it. When it is absent, MD5 is
            // assumed on both sides.
            digest.algorithm?.let { append(", algorithm=").append(it) }
            append(", response=").append(quote(response))
            // qop and nc are tokens, so they are sent without quotes.
            if (digest.qop != null) append(", qop=").append(digest.qop).append(", nc=").append(nc)
            cnonce?.let { append(", cnonce=").append(quote(it)) }
            digest.opaque?.let { append(", opaque=").append(quote(it)) }
        }
    }

    private class Digest(
        val realm: String,
        val nonce: String,
        val opaque: String?,
        val algorithm: String?,
        val qop: String?,
    ) {
        var nc = 0
    }

    override fun toString(): String =
        "WebDavAuth(${if (digest != null) "digest" else if (basic) "basic" else "none"})"

    companion object {
        private val ALGORITHMS = setOf("MD5", "MD5-SESS", "SHA-256", "SHA-256-SESS")

        /** Extracts the nonce from an Authorization header already sent. */
        private val SENT_NONCE = Regex("""\bnonce="((?:[^"\\]|\\.)*)"""")

        /**
         * Backslash escapes are undone so the nonce compares equal to the unquoted value in the
         * new challenge.
         */
        private fun sentNonce(header: String): String? =
            SENT_NONCE.find(header)?.groupValues?.get(1)?.replace(Regex("""\\(.)"""), "$1")

        fun digestResponse(
            algorithm: String,
            username: String,
            realm: String,
            password: String,
            method: String,
            uri: String,
            nonce: String,
            nc: String,
            cnonce: String?,
            qop: String?,
        ): String {
            // Both -sess variants hash with their base function, so "SHA-256-sess" uses SHA-256.
            val name = if (algorithm.uppercase().startsWith("SHA-256")) "SHA-256" else "MD5"
            var ha1 = hash(name, "$username:$realm:$password")
            if (algorithm.endsWith("-sess", ignoreCase = true)) {
                // For -sess algorithms HA1 also binds the server nonce and the client nonce.
                ha1 = hash(name, "$ha1:$nonce:$cnonce")
            }
            val ha2 = hash(name, "$method:$uri")
            return if (qop != null) {
                hash(name, "$ha1:$nonce:$nc:$cnonce:$qop:$ha2")
            } else {
                hash(name, "$ha1:$nonce:$ha2")
            }
        }

        /**
         * Digest signs the request-target as sent, so the path and query stay percent-encoded,
         * e.g. "/dav/a%20b?x=1".
         */
        private fun requestUri(url: HttpUrl): String =
            url.encodedPath + url.encodedQuery?.let { "?$it" }.orEmpty()

        /** Quoted-string: backslash and quote are escaped. */
        private fun quote(value: String): String =
            "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

        private fun hash(name: String, text: String): String =
            MessageDigest.getInstance(name)
                .digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /**
         * Eight random bytes give a 16-character hex cnonce.
         */
        fun randomCnonce(): String = ByteArray(8)
            .also(SecureRandom()::nextBytes)
            .joinToString("") { "%02x".format(it) }

        private fun withAuthorization(request: Request, value: String?): Request {
            if (value == null) {
                return request.newBuilder().removeHeader("Authorization").build()
            }
            // Only printable ASCII passes the regular header check. Anything else would be
            // rejected there.
            if (value.none { it.code < 0x20 || it.code >= 0x7f }) {
                return request.newBuilder().header("Authorization", value).build()
            }
            // Values outside printable ASCII (e.g. a non-ASCII username) need the unsafe builder.
            val headers = request.headers.newBuilder()
                .removeAll("Authorization")
                .addUnsafeNonAscii("Authorization", value)
                .build()
            return request.newBuilder().headers(headers).build()
        }
    }
}

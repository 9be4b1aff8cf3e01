package com.bradania.mendeley.mendeley

import android.net.Uri
import androidx.core.net.toUri
import java.net.URI

// Mendeley OAuth and API settings. No client secret here: token exchanges go
// through the middleware at TOKEN_URL.
object MendeleyConfig {
    const val CLIENT_ID = "YOUR_MENDELEY_CLIENT_ID"
    const val AUTHORIZE_URL = "https://api.mendeley.com/oauth/authorize"

    /** Middleware token endpoint. */
    val TOKEN_URL: String = BuildConfig.MIDDLEWARE_URL.trimEnd('/') + "/api/mendeley/token"
    const val API_BASE = "https://api.mendeley.com"
    const val SCOPE = "all"

    /**
     * A loopback http redirect; isRedirect matches it by scheme, host and path only, so the port
     * and query are ignored.
     */
    const val REDIRECT_URI = "http://localhost:8765/oauth/callback"

    /** Platform string sent in the X-Bradania-Client header on every token call. */
    val CLIENT_HEADER: String = "linux/2.1.2 (1)"

    /** User-Agent sent with every API and token request. */
    const val USER_AGENT = "Bradania-Android/0.1"

    /** Page-size limit for list requests. */
    const val PAGE_LIMIT = 100

    /**
     * True for the OAuth callback at [REDIRECT_URI] (same scheme, host and
     * path) or for any URL with the scholar custom scheme.
     */
    fun isRedirect(url: Uri): Boolean {
        val redirect = REDIRECT_URI.toUri()
        val https = url.scheme == redirect.scheme &&
            url.host == redirect.host &&
            url.path == redirect.path
        // Any scholar-scheme URL counts, whatever its host or path.
        return https || url.scheme == "scholar"
    }

    /** True for URLs under Mendeley's authorize endpoint. */
    fun isAuthorizePage(url: String): Boolean = url.startsWith(AUTHORIZE_URL)

    /**
     * True for pages on mendeley.com or www.mendeley.com outside /oauth.
     * Exact product hosts only — a suffix match would wave lookalikes such as
     * mendeley.com.evil.example through.
     */
    fun isProductSite(url: String): Boolean {
        // An unparsable URL, or one with no host such as a relative path, is never a product page.
        val parsed = runCatching { URI(url) }.getOrNull() ?: return false
        val host = parsed.host ?: return false
        // The /oauth test is on the path alone, so /oauthx is excluded too.
        return (host == "www.mendeley.com" || host == "mendeley.com") &&
            !parsed.path.orEmpty().startsWith("/oauth")
    }

    /** Builds the authorize URL with client id, redirect URI, code response type and scope. */
    fun authorizeUrl(): String =
        AUTHORIZE_URL.toUri().buildUpon()
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", SCOPE)
            .build().toString()
}

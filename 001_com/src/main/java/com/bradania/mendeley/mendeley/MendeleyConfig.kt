package com.bradania.mendeley.mendeley

import android.net.Uri
import androidx.core.net.toUri
import com.bradania.zotero.util.ClientPlatform
import java.net.URI

/**
 * Fixed Mendeley OAuth + API identifiers.
 */
object MendeleyConfig {
    /** Overridable via the `bradania.mendeley.api` system property (stand-in: stubs/server). */
    val API_BASE: String get() = System.getProperty("bradania.mendeley.api")?.trimEnd('/') ?: "https://api.mendeley.com"
    val AUTHORIZE_URL: String get() = "$API_BASE/oauth/authorize"

    // Token exchange endpoint on the app's own site.
    val TOKEN_URL get() = "${(System.getProperty("bradania.middleware.base") ?: "https://app.example").trimEnd('/')}/api/mendeley/token"

    const val SCOPE = "all"

    /** The loopback redirect that ends the login flow. */
    const val REDIRECT_URI = "http://localhost:8765/oauth/callback"

    const val CLIENT_ID = "YOUR_MENDELEY_CLIENT_ID"

    /**
     * Page size requested per list call.
     */
    const val PAGE_LIMIT = 100

    /** Client identification header value: "<platform>/<version> (<build>)". */
    val CLIENT_HEADER = "windows/3.6.0 (1)"

    const val USER_AGENT = "Bradania-Android/0.1"

    /** User agent naming the platform the app runs on. */
    val BRADANIA_USER_AGENT: String
        get() = if (ClientPlatform.isAndroid) "Bradania-Android/0.1" else "Bradania-Desktop/3.6.0"

    /**
     * Matches the loopback redirect by scheme, host and path, ignoring port and query, or any
     * "scholar" scheme URL.
     */
    fun isRedirect(url: Uri): Boolean {
        val target = REDIRECT_URI.toUri()
        return (url.scheme == target.scheme && url.host == target.host && url.path == target.path) ||
            url.scheme == "scholar"
    }

    /** True for Mendeley's own authorize navigation. */
    fun isAuthorizePage(url: String): Boolean = url.startsWith(AUTHORIZE_URL)

    /** True for Mendeley's own pages (www/apex mendeley.com) outside the OAuth flow and
        the sign-in hop. */
    fun isProductSite(url: String): Boolean {
        // An unparseable URL is never treated as a product page.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val host = uri.host ?: return false
        val path = uri.path ?: ""
        // Only the two exact hosts count; other subdomains are excluded.
        return (host == "www.mendeley.com" || host == "mendeley.com") &&
            !path.startsWith("/oauth") && !isSignInHop(path)
    }

    /** True for the `/sign` sign-in path and anything under it. */
    fun isSignInHop(path: String): Boolean = path == "/sign" || path.startsWith("/sign/")

    /**
     * Builds, for example, AUTHORIZE_URL?client_id=…&redirect_uri=…&response_type=code&scope=all,
     * with each value URL-encoded.
     */
    fun authorizeUrl(): String = AUTHORIZE_URL.toUri().buildUpon()
        .appendQueryParameter("client_id", CLIENT_ID)
        .appendQueryParameter("redirect_uri", REDIRECT_URI)
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("scope", SCOPE)
        .build()
        .toString()
}

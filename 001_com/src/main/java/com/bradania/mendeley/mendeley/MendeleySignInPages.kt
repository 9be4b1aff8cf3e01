package com.bradania.mendeley.mendeley

import com.bradania.mendeley.observability.Analytics
import java.net.URI

/**
 * The sign-in WebView's position in the flow, read from the URL of
 * the page it loads.
 */
object MendeleySignInPages {
    /**
     * The kind of the page behind [url], with empty and unparsable
     * URLs answering for themselves as [Analytics.SignInPage.OTHER].
     */
    fun kind(url: String) = when {
        // The authorize check runs on the raw URL before any parsing, so it wins over every host
        // rule below.
        MendeleyConfig.isAuthorizePage(url) -> Analytics.SignInPage.CONSENT
        else -> {
            // A URL that fails to parse, or has no host, falls to OTHER instead of throwing.
            val parsed = runCatching { URI(url) }.getOrNull()
            when (val host = parsed?.host) {
                null -> Analytics.SignInPage.OTHER

                // on Mendeley's own host only the sign-in hops belong
                // to sign-in
                "www.mendeley.com", "mendeley.com" -> if (
                    MendeleyConfig.isSignInHop(
                        parsed?.path.orEmpty(),
                    )
                ) Analytics.SignInPage.LOGIN else Analytics.SignInPage.OTHER

                "elsevier.com" -> Analytics.SignInPage.LOGIN

                else -> if (host.endsWith(suffix = ".elsevier.com")) {
                    // Only true subdomains match the suffix; a host merely ending in
                    // "elsevier.com" without the dot does not.
                    Analytics.SignInPage.LOGIN
                } else {
                    Analytics.SignInPage.OTHER
                }
            }
        }
    }

    /** Whether a load has brought the product back, ending sign-in. */
    fun leftSignIn(url: String) = MendeleyConfig.isProductSite(url)

    /** `<host> <kind>`, the shape every sign-in log line carries. */
    fun logLine(url: String): String {
        // An unparsable URL or one without a host logs as "?" rather than failing.
        val host = runCatching { URI(url) }.getOrNull()?.host ?: "?"

        return "$host ${kind(url = url).wire}"
    }
}

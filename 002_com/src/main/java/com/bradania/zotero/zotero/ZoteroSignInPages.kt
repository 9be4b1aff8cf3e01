package com.bradania.zotero.zotero

import com.bradania.zotero.observability.Analytics
import java.net.URI

/**
 * Classifies the pages shown during Zotero sign-in.
 */
internal object ZoteroSignInPages {
    const val REGISTER_URL = "https://www.zotero.org/user/register"

    /** True only for Zotero's OAuth authorize page. */
    fun isAuthorizePage(url: String): Boolean =
        url.startsWith("https://www.zotero.org/oauth/authorize")

    fun kind(url: String): Analytics.SignInPage {
        // The authorize page is checked by prefix before host parsing, so it is CONSENT even with
        // query parameters.
        if (isAuthorizePage(url)) return Analytics.SignInPage.CONSENT
        val path = zoteroPath(url) ?: return Analytics.SignInPage.OTHER
        return when {
            path.startsWith("/user/login") -> Analytics.SignInPage.LOGIN
            path.startsWith("/user/register") -> Analytics.SignInPage.REGISTER
            else -> Analytics.SignInPage.OTHER
        }
    }

    /** True for Zotero's site outside the OAuth and login pages. */
    fun isZoteroSite(url: String): Boolean {
        val path = zoteroPath(url) ?: return false
        return !path.startsWith("/oauth") && !path.startsWith("/user/login")
    }

    /** Only the host and the page kind, so no path or query reaches the log. */
    fun logLine(url: String): String {
        // An unparsable URL or one without a host logs as "?".
        val host = runCatching { URI(url) }.getOrNull()?.host ?: "?"
        return "$host ${kind(url).wire}"
    }

    private fun zoteroPath(url: String): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        // Only the bare and www hosts count; other subdomains return null and are classed as
        // OTHER.
        if (uri.host != "www.zotero.org" && uri.host != "zotero.org") return null
        // A URI with no path yields "" so the prefix checks simply fail.
        return uri.path ?: ""
    }
}

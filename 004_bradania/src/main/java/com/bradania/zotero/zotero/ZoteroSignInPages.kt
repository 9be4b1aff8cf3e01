package com.bradania.zotero.zotero

import java.net.URI

/**
 * zotero.org addresses used during sign-in.
 */
object ZoteroSignInPages {

    /**
     * The sign-up page.
     */
    const val REGISTER_URL = "https://www.zotero.org/user/register"

    /**
     * Whether [url] is the OAuth authorization page.
     */
    fun isAuthorizePage(url: String): Boolean =
        url.startsWith("https://www.zotero.org/oauth/authorize")

    /**
     * Whether a page is zotero.org itself, other than its OAuth and login pages.
     */
    fun isZoteroSite(url: String): Boolean {
        // A malformed URL is treated as off-site rather than raising.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val host = uri.host ?: return false
        // Only these two exact hosts match; subdomains and look-alike hosts are rejected.
        if (host != "www.zotero.org" && host != "zotero.org") return false
        val path = uri.path.orEmpty()
        // A missing path counts as empty, so the bare site root matches.
        return !path.startsWith("/oauth") && !path.startsWith("/user/login")
    }
}

package com.bradania.zotero.zotero

import android.net.Uri
import androidx.core.net.toUri

/** Identity and protocol constants for talking to Zotero. */
object ZoteroConfig {
    const val API_BASE = "https://api.zotero.org"

    const val API_VERSION = "3"

    const val OAUTH_AUTHORIZE_URL = "https://www.zotero.org/oauth/authorize"
    const val OAUTH_CALLBACK = "bradania-zotero://oauth/callback"
    const val USER_AGENT = "Bradania-Android/0.1"

    /**
     * PAGE_LIMIT is the page size requested; PAGE_CAP bounds the total collected.
     */
    const val PAGE_LIMIT = 100
    const val PAGE_CAP = 10_000

    /** OAuth token exchanges go through a proxy rather than to Zotero directly. */
    private val proxyBase get() = "https://sync-proxy.example".trimEnd('/') + "/api/zotero"

    val OAUTH_REQUEST_URL get() = "$proxyBase/request-token"
    val OAUTH_ACCESS_URL get() = "$proxyBase/access-token"

    val CLIENT_HEADER get() = "zotero-linux/2.1.2 (1)"

    /** True when [url] has the scheme, host and path of [OAUTH_CALLBACK]. */
    fun isCallback(url: Uri): Boolean {
        val expected = OAUTH_CALLBACK.toUri()
        return url.scheme == expected.scheme &&
            url.host == expected.host &&
            url.path == expected.path
    }

    /**
     * Asks for library, notes and write access, plus write access to all groups.
     */
    fun authorizeUrl(requestToken: String): String =
        OAUTH_AUTHORIZE_URL.toUri().buildUpon()
            .appendQueryParameter("oauth_token", requestToken)
            .appendQueryParameter("library_access", "1")
            .appendQueryParameter("notes_access", "1")
            .appendQueryParameter("write_access", "1")
            .appendQueryParameter("all_groups", "write")
            .build()
            .toString()
}

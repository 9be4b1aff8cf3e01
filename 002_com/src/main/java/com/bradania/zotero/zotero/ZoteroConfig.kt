/*
 * Supplies the endpoints, headers and paging limits used to talk to the Zotero API and its OAuth
 * flow. Base addresses are getters that read system properties on every access and fall back to
 * fixed defaults. Token requests and exchanges go through a proxy base, while authorization uses
 * the Zotero web host. authorizeUrl builds the page the user approves, and isCallback recognizes
 * the redirect back.
 */
package com.bradania.zotero.zotero

import android.net.Uri
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.net.toUri
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.util.ClientPlatform

@StabilityInferred(parameters = 1)
object ZoteroConfig {
    /** Overridable via the `bradania.zotero.api` system property (stand-in: stubs/server). */
    val API_BASE: String get() = System.getProperty("bradania.zotero.api")?.trimEnd('/') ?: "https://api.zotero.org"
    /**
     * The trailing slash is trimmed before /api/zotero is appended, so a property that ends in a
     * slash gives no double slash.
     */
    private val proxyBase: String
        get() = "${(System.getProperty("bradania.zotero.proxy") ?: "https://proxy.example").trimEnd('/')}/api/zotero"
    val OAUTH_REQUEST_URL: String
        get() = "$proxyBase/request-token"
    val OAUTH_AUTHORIZE_URL: String get() = "${System.getProperty("bradania.zotero.web")?.trimEnd('/') ?: "https://www.zotero.org"}/oauth/authorize"
    val OAUTH_ACCESS_URL: String
        get() = "$proxyBase/access-token"
    const val OAUTH_CALLBACK = "bradania-zotero://oauth/callback"
    const val USER_AGENT = "Bradania-Android/0.1"
    val CLIENT_HEADER: String
        get() = "zotero-windows/2.5.9 (1)"
    const val API_VERSION = "3"
    /** Desktop builds report the edition's product; the Zotero edition on Android keeps [USER_AGENT]. */
    val BRADANIA_USER_AGENT: String
        get() =
            if (ClientPlatform.isAndroid) {
                // The Zotero edition on Android sends the fixed USER_AGENT; other Android editions
                // send their product name with an Android suffix.
                if (BradaniaEdition.current == BradaniaEdition.ZOTERO) USER_AGENT
                else "${BradaniaEdition.current.userAgentProduct}-Android/2.5.9"
            } else {
                "${BradaniaEdition.current.userAgentProduct}-Desktop/2.5.9"
            }
    const val PAGE_LIMIT = 100
    const val PAGE_CAP = 10_000

    /**
     * Only scheme, host and path are compared, so the tokens carried in the query string do not
     * affect the match.
     */
    fun isCallback(url: Uri): Boolean {
        val expected = OAUTH_CALLBACK.toUri()
        return url.scheme == expected.scheme && url.host == expected.host && url.path == expected.path
    }

    /**
     * Requests library, notes and write access, and write access to all groups, for the given
     * request token.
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

package com.bradania.zotero.zotero

import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Zotero sign-in: OAuth 1.0a through a proxy, or a pasted API key
 * (see [signInWithKey]).
 */
object ZoteroOAuth {

    /**
     * One client is shared by all proxy calls and built on first use.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(60L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(60L, TimeUnit.SECONDS)
            .build()
    }

    /** Where users go to create a key by hand (paste-a-key flow). */
    val NEW_KEY_URL =
        "${ZoteroConfig.OAUTH_AUTHORIZE_URL.removeSuffix("/oauth/authorize")}/settings/keys/new" +
            "?name=Bradania&library_access=1&notes_access=1&write_access=1&all_groups=write"

    // MARK: - OAuth 1.0a

    data class RequestToken(val token: String, val secret: String)

    /** Step 1 of OAuth 1.0a, sent through the proxy. */
    suspend fun requestToken(): RequestToken {
        val fields = proxyPost(ZoteroConfig.OAUTH_REQUEST_URL, emptyMap())
        val token = fields["oauth_token"]?.takeIf { it.isNotBlank() }
            ?: throw ZoteroDecodingException("Request token response missing oauth_token")
        /**
         * Only a missing secret fails here; an empty one is accepted.
         */
        val secret = fields["oauth_token_secret"]
            ?: throw ZoteroDecodingException("Request token response missing oauth_token_secret")
        return RequestToken(token, secret)
    }

    /** Step 2 — swap the authorized request token + verifier for an API key. */
    suspend fun accessToken(request: RequestToken, verifier: String): ZoteroCredentials {
        val fields = proxyPost(
            ZoteroConfig.OAUTH_ACCESS_URL,
            mapOf(
                "oauth_token" to request.token,
                "oauth_token_secret" to request.secret,
                "oauth_verifier" to verifier,
            ),
        )
        // Some proxy responses carry the key as oauth_token_secret instead, so a blank oauth_token
        // falls back to it before failing.
        val apiKey = fields["oauth_token"]?.takeIf { it.isNotBlank() }
            ?: fields["oauth_token_secret"]?.takeIf { it.isNotBlank() }
            ?: throw ZoteroDecodingException("Access token response missing oauth_token")
        val userId = fields["userID"]?.trim()?.takeIf { it.isNotBlank() }
            ?: throw ZoteroDecodingException("Access token response missing userID")
        // With no username, the user ID stands in, so the display name is never blank.
        val username = fields["username"]?.takeIf { it.isNotBlank() } ?: userId
        return ZoteroCredentials(apiKey, userId, username)
    }

    // MARK: - Paste a key

    /**
     * Trim a pasted key; `""` means the string can't be one (only ASCII
     * letters and digits are accepted).
     */
    fun normalizedKey(raw: String): String {
        val key = raw.trim()
        // isLetterOrDigit alone accepts any Unicode letter, so the code < 128 check limits keys to
        // ASCII letters and digits.
        return if (key.isNotEmpty() && key.all { it.isLetterOrDigit() && it.code < 128 }) {
            key
        } else {
            ""
        }
    }

    data class KeyInfo(
        val userId: String,
        val username: String,
        val canReadLibrary: Boolean,
        val canReadNotes: Boolean,
        val canWrite: Boolean,
    )

    internal fun parseKeyInfo(json: JSONObject): KeyInfo {
        /**
         * userID may arrive as a number, so it is stringified; a JSON null stringifies to "null"
         * and is treated as absent.
         */
        val userId = json.opt("userID")?.toString()?.trim()
            ?.takeIf { it.isNotEmpty() && it != "null" }
            ?: throw ZoteroDecodingException("/keys/current: no userID")
        val user = json.optJSONObject("access")?.optJSONObject("user")
        return KeyInfo(
            userId = userId,
            username = json.optString("username").ifBlank { userId },
            canReadLibrary = user?.optBoolean("library", false) ?: false,
            canReadNotes = user?.optBoolean("notes", false) ?: false,
            canWrite = user?.optBoolean("write", false) ?: false,
        )
    }

    /**
     * Ask Zotero what a key can do: who it belongs to and which access it
     * grants.
     */
    suspend fun keyInfo(apiKey: String): KeyInfo =
        keyInfo(apiKey, ZoteroTransport(ZoteroConfig.API_BASE, { apiKey }))

    internal suspend fun keyInfo(apiKey: String, transport: ZoteroTransport): KeyInfo {
        // Empty keys fail fast; signInWithKey already rejects them through normalizedKey.
        require(apiKey.isNotEmpty())
        val json = try {
            transport.getObject("/keys/current")
        } catch (error: ZoteroDecodingException) {
            throw error
        } catch (error: ZoteroApiException) {
            // These statuses mean the key itself is rejected and become ZoteroUnknownKeyException;
            // any other HTTP failure propagates unchanged.
            if (error.code == 401 || error.code == 403 || error.code == 404) {
                throw ZoteroUnknownKeyException("/keys/current: HTTP ${error.code}")
            }
            throw error
        }
        return parseKeyInfo(json)
    }

    /**
     * End to end for a pasted key: normalize, verify it, and hand back
     * credentials only when the key unlocks the user's own library.
     *
     * @param lookUp resolves [KeyInfo] for a key.
     */
    suspend fun signInWithKey(
        apiKey: String,
        lookUp: suspend (String) -> KeyInfo,
    ): Pair<ZoteroCredentials, KeyInfo> {
        val key = normalizedKey(apiKey)
        if (key.isEmpty()) throw IllegalArgumentException("not a key")
        val info = lookUp(key)
        // A key that verifies but cannot read the user's library is refused here, even if it
        // grants other access.
        if (!info.canReadLibrary) throw ZoteroKeyWithoutLibraryException("/keys/current: no library access")
        return ZoteroCredentials(key, info.userId, info.username) to info
    }

    // MARK: - Transport

    private suspend fun proxyPost(url: String, fields: Map<String, String>): Map<String, String> {
        val form = FormBody.Builder().apply {
            fields.forEach { (name, value) -> add(name, value) }
        }.build()
        val request = Request.Builder()
            .url(url)
            .header("X-Bradania-Client", ZoteroConfig.CLIENT_HEADER)
            .header("User-Agent", "Bradania-Android/0.1")
            .post(if (fields.isEmpty()) ByteArray(0).toRequestBody() else form)
            .build()
        return withContext(Dispatchers.IO) {
            // The body is parsed whatever the HTTP status. A non-form error page yields no usable
            // fields, so callers fail with a "missing" decoding error.
            http.newCall(request).execute().use { response ->
                parseFormEncoded(response.body?.string().orEmpty())
            }
        }
    }

    /** Parse an `a=1&b=2` form-encoded response body. */
    internal fun parseFormEncoded(body: String): Map<String, String> {
        val out = linkedMapOf<String, String>()
        for (pair in body.trim().split('&')) {
            val eq = pair.indexOf('=')
            // Skips pairs with no '=' or an empty name, e.g. "=x" or "flag". A repeated name keeps
            // its last value.
            if (eq <= 0) continue
            val name = decode(pair.substring(0, eq))
            val value = decode(pair.substring(eq + 1))
            out[name] = value
        }
        return out
    }

    /**
     * A malformed percent escape such as "%zz" makes decode throw, so the raw text is kept instead
     * of failing the whole parse.
     */
    private fun decode(value: String): String = runCatching {
        URLDecoder.decode(value, "UTF-8")
    }.getOrDefault(value)
}

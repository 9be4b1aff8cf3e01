package com.bradania.mendeley.mendeley

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class MendeleyClient(
    context: Context,
    /**
     * When set, this client operates on a specific stored account regardless of which
     * account is currently "active". `null` means "follow the active account".
     */
    private val pinnedAccountId: String?,
    apiBase: String,
    private val retry: MendeleyRetryPolicy = MendeleyRetryPolicy.NONE,
) {
    /**
     * The secondary constructor uses the public API base and retries with STANDARD. The primary
     * constructor defaults to NONE.
     */
    constructor(context: Context, pinnedAccountId: String? = null) : this(
        context, pinnedAccountId, "https://api.mendeley.com", MendeleyRetryPolicy.STANDARD,
    )

    private val appContext: Context = context.applicationContext
    /**
     * The trailing slash is trimmed so that paths like "$apiBase/oauth/token" never contain a
     * double slash.
     */
    private val apiBase: String = apiBase.trimEnd('/')

    init {
        // Make sure the store is ready before this client uses it.
        AccountStore.init(appContext)
    }

    private val http: OkHttpClient = OkHttpClient.Builder()
        .addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response =
                chain.proceed(chain.request())
        })
        .build()
    private val noRedirectHttp: OkHttpClient = OkHttpClient.Builder().followRedirects(false).build()

    private val documentAccept = "application/vnd.mendeley-document.1+json"
    private val fileAccept = "application/vnd.mendeley-file.1+json"
    private val folderAccept = "application/vnd.mendeley-folder.1+json"
    private val groupAccept = "application/vnd.mendeley-group.1+json"
    private val profileAccept = "application/vnd.mendeley-profiles.1+json"
    private val annotationAccept = "application/vnd.mendeley-annotation.1+json"

    /** The account this client targets: the pinned one if set, else the active account (may be null). */
    val accountId: String? get() = pinnedAccountId ?: AccountStore.getActiveId()
    val isSignedIn: Boolean get() = accountId?.let { AccountStore.tokens(it) } != null
    /**
     * "anonymous" is the fallback when there is no account, so this never returns null.
     */
    val profileId: String get() = accountId ?: "anonymous"

    /** Refresh and persist this account's display name + email from [profileMe]. */
    suspend fun refreshProfile() {
        // This does nothing while signed out.
        val id = accountId ?: return
        val profile = profileMe()
        AccountStore.updateProfile(
            id,
            displayName(profile),
            profile.optString("email").ifEmpty { null },
        )
    }

    /** Exchange an authorization code for tokens, fetch the profile, and persist as an account. */
    suspend fun exchangeCode(code: String) {
        val form = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", "http://localhost:8765/oauth/callback")
            .build()
        val tokens = tokenRequest(form)
        val info = profileMe(tokens.accessToken)
        // An account cannot be stored without a profile id, so an empty id fails the whole
        // exchange.
        val id = info.optString("id").ifEmpty { error("profile without id") }
        AccountStore.upsert(
            id = id,
            displayName = displayName(info),
            email = info.optString("email").ifEmpty { null },
            tokens = tokens,
        )
    }

    /**
     * This prefers display_name. Otherwise it joins the non-blank first and last names, so "Ada"
     * and "" give "Ada", and with neither present the result is empty.
     */
    private fun displayName(json: JSONObject): String =
        json.optString("display_name").ifBlank {
            listOf(json.optString("first_name"), json.optString("last_name"))
                .filter { it.isNotBlank() }
                .joinToString(" ")
        }

    private suspend fun tokenRequest(form: FormBody, refreshFallbackFor: String? = null): MendeleyTokens =
        withContext(Dispatchers.IO) {
            http.newCall(
                Request.Builder().url("$apiBase/oauth/token").post(form).build(),
            ).execute().use {
                decodeTokens(it, refreshFallbackFor)
            }
        }

    /** Decode a token response into [MendeleyTokens]. */
    private fun decodeTokens(response: Response, refreshFallbackFor: String?): MendeleyTokens {
            // The body is read before the status check so that error messages can carry its first
            // 200 characters.
            val body = response.body.string()
            if (!response.isSuccessful) {
                // Codes that tokenRetryable accepts become MendeleyApiException, which a retry
                // policy may act on. Every other failure is a MendeleyAuthException.
                if (tokenRetryable(response.code)) throw MendeleyApiException(
                    response.code,
                    body.take(200),
                )
                throw MendeleyAuthException(response.code, body.take(200))
            }
            val json = JSONObject(body)
            // Mendeley may omit refresh_token when refreshing; keep the existing one for the account.
            val refreshToken = json.optString("refresh_token").ifEmpty {
                // When the response has no refresh_token, the stored one for this account is kept.
                // With no account or nothing stored it becomes an empty string.
                refreshFallbackFor?.let { AccountStore.tokens(it) }?.refreshToken ?: ""
            }
            return MendeleyTokens(
                accessToken = json.getString("access_token"),
                refreshToken = refreshToken,
                expiresAtMillis = System.currentTimeMillis() + json.optLong("expires_in", 3600L) * 1000,
            )
    }

    /**
     * A valid access token for this account, refreshing if needed. Pass [forceRefresh] to
     * reject the cached token after an HTTP 401 rather than trusting the expiry timestamp.
     */
    suspend fun bearerToken(forceRefresh: Boolean = false): String {
        // Forcing a refresh marks the currently stored access token as rejected. A different token
        // already put there by another caller is then reused instead of being refreshed again.
        val id = accountId ?: throw MendeleyAuthException(401, "signed out", fatal = true)
        val rejected = if (forceRefresh) AccountStore.tokens(id)?.accessToken else null
        return validAccessToken(rejected)
    }

    /**
     * Returns a valid access token for this account, refreshing it if it has expired. Refreshes
     * are serialized per account so concurrent callers do not fire overlapping refresh_token
     * grants and so a refreshed token is reused by the others. [rejectedToken] forces a refresh
     * regardless of the timestamp.
     */
    private suspend fun validAccessToken(rejectedToken: String? = null): String {
        val id = accountId ?: throw MendeleyAuthException(401, "signed out", fatal = true)
        val tokens = AccountStore.tokens(id) ?: throw MendeleyAuthException(401, "signed out", fatal = true)
        val needsRefresh = rejectedToken != null || tokens.isExpired
        if (!needsRefresh) return tokens.accessToken

        // One Mutex per account id, so refreshes for different accounts never wait on each other.
        val lock = refreshLock(id)
        lock.withLock {
            // Another coroutine may have already rotated the token while we waited — reuse it.
            val current = AccountStore.tokens(id)
                ?: throw MendeleyAuthException(401, "signed out", fatal = true)
            // The token read before the lock is the baseline. When no token was rejected, an
            // expired one is what triggers the refresh.
            val stale = rejectedToken ?: tokens.accessToken
            // Skip the refresh only when the stored token differs from the one that prompted it
            // and is still unexpired; otherwise a 401 on a token that merely looks unexpired would
            // be retried with that same token.
            if (current.accessToken != stale && !current.isExpired) return current.accessToken

            val form = FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", current.refreshToken)
                .add("redirect_uri", "http://localhost:8765/oauth/callback")
                .build()
            val fresh = tokenRequest(form, refreshFallbackFor = id)
            AccountStore.setTokens(id, fresh)
            return fresh.accessToken
        }
    }

    private suspend fun get(url: String, accept: String): Response =
        request("GET", url, accept, null, null)

    private suspend fun request(
        method: String,
        url: String,
        accept: String,
        contentType: String?,
        body: ByteArray?,
        extraHeaders: Map<String, String> = emptyMap(),
    ): Response =
        withContext(Dispatchers.IO) {
            fun build(token: String): Request {
                val builder = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $token")
                    .header("Accept", accept)
                // Extra headers go through header(), so they replace Authorization or Accept if
                // they use the same name.
                extraHeaders.forEach { (k, v) -> builder.header(k, v) }
                when (method) {
                    "PUT" -> builder.put((body ?: ByteArray(0)).toRequestBody((contentType ?: "").toMediaTypeOrNull()))
                    "POST" -> builder.post((body ?: ByteArray(0)).toRequestBody((contentType ?: "").toMediaTypeOrNull()))
                    "DELETE" -> builder.delete()
                    else -> builder.get()
                }
                return builder.build()
            }

            val raw = http.newCall(build(validAccessToken())).execute()
            // Exactly one retry happens after a 401. A second 401 is handed back to the caller
            // unchanged.
            if (raw.code == 401) {
                // The first response is closed before the retry so that its connection is
                // released.
                raw.close()
                // Rotate the token, then redo the request once.
                return@withContext http.newCall(build(bearerToken(forceRefresh = true))).execute()
            }
            raw
        }

    /** Next-page URL from the RFC 8288 Link header, if any. */
    private fun nextLink(response: Response): String? =
        response.headers("Link").firstNotNullOfOrNull { header ->
            Companion.nextLink(header)
        }

    companion object {
        private const val rateLimitMaxRetries = 4
        const val folderListPageCap = 1000

        /**
         * This map is shared by every client instance, so clients pinned to the same account
         * serialize their refreshes together.
         */
        private val refreshLocks = ConcurrentHashMap<String, Mutex>()
    }
}

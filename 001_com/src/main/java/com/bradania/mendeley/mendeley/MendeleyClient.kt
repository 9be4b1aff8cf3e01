package com.bradania.mendeley.mendeley

import android.content.Context
import com.bradania.mendeley.sync.DeviceNetwork
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class MendeleyClient(
    context: Context,
    /** Optional pin to a specific account; when null the globally
     *  active account is used. */
    private val pinnedAccountId: String?,
    apiBase: String,
    /** Client-side HTTP resilience policy for this instance. Disabled by
     *  default. */
    internal val retry: MendeleyRetryPolicy = MendeleyRetryPolicy.NONE,
    /** Per-call timeout budget. */
    private val requestTimeoutMillis: Long = 60_000L,
    /** Longer timeout used by [patientHttp]. */
    private val patientTimeoutMillis: Long = 120_000L,
    /** Token endpoint. */
    private val tokenUrl: String = MendeleyConfig.TOKEN_URL,
    /** Resolves the API hosts; [Dns.SYSTEM] by default. */
    dns: Dns = Dns.SYSTEM,
) {
    constructor(context: Context, pinnedAccountId: String? = null) : this(
        context,
        pinnedAccountId,
        "https://api.mendeley.com",
        MendeleyRetryPolicy.STANDARD,
    )

    private val appContext: Context = context.applicationContext

    private val apiBase: String = apiBase.trimEnd('/')

    init {
        // Runs before any property reads AccountStore, since accountId and isSignedIn rely on it.
        AccountStore.init(appContext)
    }

    internal val http = OkHttpClient.Builder()
        .connectTimeout(requestTimeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS)
        .readTimeout(requestTimeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS)
        .writeTimeout(requestTimeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS)
        .dns(dns)
        .addNetworkInterceptor(object : Interceptor {
            // Being a network interceptor, this runs only once a connection is in hand, so a
            // failure before that leaves the flag false.
            override fun intercept(chain: Interceptor.Chain): Response {
                // Records on the request's departure log that it went out.
                chain.request().tag(Departure::class.java)?.left = true
                return chain.proceed(chain.request())
            }
        })
        .build()

    /**
     * Variant of [http] with the longer [patientTimeoutMillis] budget.
     * Built lazily, only by instances that use it.
     */
    private val patientHttp: OkHttpClient by lazy {
        patient(http, patientTimeoutMillis)
    }

    /**
     * Client that does NOT follow redirects. Shares the connection pool
     * of [http].
     */
    private val noRedirectHttp: OkHttpClient by lazy {
        // Built from http, so it keeps the same timeouts, DNS and departure interceptor.
        http.newBuilder().followRedirects(false).build()
    }

    internal val documentAccept = "application/vnd.mendeley-document.1+json"
    private val fileAccept = "application/vnd.mendeley-file.1+json"
    internal val folderAccept = "application/vnd.mendeley-folder.1+json"
    private val groupAccept = "application/vnd.mendeley-group.1+json"
    private val profileAccept = "application/vnd.mendeley-profiles.1+json"
    internal val annotationAccept = "application/vnd.mendeley-annotation.1+json"

    /**
     * The account this client acts on behalf of: the pinned one if set,
     * else the globally active account. Re-evaluated on every call.
     */
    val accountId: String?
        get() = pinnedAccountId ?: AccountStore.activeId

    /**
     * Signed in means stored tokens exist for the account; their expiry is not checked.
     */
    val isSignedIn: Boolean
        get() = accountId?.let { AccountStore.tokens(it) } != null

    /**
     * Falls back to a fixed label when no account is set, so this is never null.
     */
    val profileId: String get() = accountId ?: "anonymous"

    /**
     * Fetches and stores this account's display name and email.
     */
    suspend fun refreshProfile() {
        // With no account there is nothing to update, and no profile request is sent.
        val id = accountId ?: return
        val profile = profileMe()
        AccountStore.updateProfile(
            accountId = id,
            userName = displayName(profile),
            userEmail = profile.optString("email").takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Exchanges an OAuth code for tokens, resolves the signing-in
     * identity, and stores (or refreshes) that account.
     */
    suspend fun exchangeCode(code: String) {
        val body = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", "http://localhost:8765/oauth/callback")
            .build()
        val tokens = tokenRequest(body)
        // The code exchange has to resolve the identity to file the
        // account.
        val profile = profileMe(accessToken = tokens.accessToken)
        // An account cannot be stored without an id, so a profile lacking one aborts the sign-in
        // before anything is saved.
        val id = profile.optString("id").ifEmpty { error("profile without id") }
        AccountStore.upsert(
            accountId = id,
            userName = displayName(profile),
            userEmail = profile.optString("email").takeIf { it.isNotEmpty() },
            tokens = tokens,
        )
    }

    private fun displayName(json: JSONObject): String =
        json.optString("display_name").ifBlank {
            listOf(json.optString("first_name"), json.optString("last_name"))
                .filter { it.isNotBlank() }.joinToString(" ")
        }

    /**
     * Posts a token grant and decodes the reply. A 429 is waited out and
     * retried up to [rateLimitMaxRetries] times; a grant that failed with
     * an I/O error is retried on [patientHttp] when the retry policy
     * allows it and the device is online.
     */
    private suspend fun tokenRequest(body: FormBody, refreshFallbackFor: String? = null): MendeleyTokens =
      withContext(Dispatchers.IO) {
        val request = Request.Builder().url(tokenUrl)
            .header("X-Bradania-Client", MendeleyConfig.CLIENT_HEADER)
            .header("User-Agent", "Bradania-Android/0.1")
            .post(body)
            .build()
        // The first grant goes out on [http]; a retried grant moves to
        // [patientHttp].
        var client = http
        var rateLimitWaits = 0
        var failedTries = 0
        var response: Response
        // Each attempt carries its own departure log on the request.
        while (true) {
            // A fresh log per attempt keeps one attempt's departure from leaking into the next
            // attempt's retry decision.
            val departure = Departure()
            response = try {
                client.newCall(
                    request.newBuilder().tag(Departure::class.java, departure).build(),
                ).execute()
            } catch (e: java.io.IOException) {
                // A cancelled coroutine surfaces here as an I/O failure; rethrow the cancellation
                // instead of counting it as a failed grant or retrying.
                coroutineContext.ensureActive()
                // The retry policy decides, from whether the grant left
                // the device, if another grant is safe.
                failedTries++
                val pause = retry.pauseBeforeGrantAgain(e, departure.left, failedTries)
                // A retry only happens when the policy returns a pause and the device is online;
                // otherwise the original I/O error propagates. Later attempts use the longer
                // patient timeout.
                if (pause != null && !DeviceNetwork.isOffline()) {
                    client = patientHttp
                    // The pause is in seconds; 1.5 becomes a 1500 ms delay.
                    kotlinx.coroutines.delay((pause * 1000).toLong())
                    continue
                }
                throw e
            }
            // Rate-limit waits are counted apart from I/O failures, so at most four 429 replies
            // are waited out; a fifth 429 is passed to decodeTokens and fails there.
            if (response.code == 429 && rateLimitWaits < rateLimitMaxRetries) {
                rateLimitWaits++
                val delay = rateLimitDelay(response.headers, rateLimitWaits)
                // The 429 body is closed before waiting so its connection is released during the
                // delay.
                response.close()
                kotlinx.coroutines.delay((delay * 1000).toLong())
                continue
            }
            break
        }
        response.use { decodeTokens(it, refreshFallbackFor) }
    }

    /**
     * The request's departure log. [tokenRequest] tags every leg it
     * sends; the network interceptor of [http] stamps it as the leg goes
     * out; the retry policy reads it when a leg fails. A call with no tag
     * never sets a flag.
     */
    private class Departure {
        /**
         * Volatile because the interceptor writes it on OkHttp's thread and tokenRequest reads it
         * after the call fails.
         */
        @Volatile var left = false
    }

    /**
     * Reads the whole body before checking status, so error text is available; codes that
     * tokenRetryable accepts raise MendeleyApiException, every other failure raises
     * MendeleyAuthException, and both keep only the first 200 characters.
     */
    private fun decodeTokens(response: Response, refreshFallbackFor: String?): MendeleyTokens {
        val text = response.body.string()
        if (!response.isSuccessful) {
            if (tokenRetryable(response.code)) {
                throw MendeleyApiException(response.code, text.take(200))
            }
            // Any other failure is treated as a rejected grant.
            throw MendeleyAuthException(response.code, text.take(200))
        }
        val json = JSONObject(text)
        // A response can omit the refresh token; the stored one is kept
        // then.
        return MendeleyTokens(
            accessToken = json.getString("access_token"),
            refreshToken = json.optString("refresh_token").ifEmpty {
                // With no fallback account or no stored tokens the refresh token becomes an empty
                // string.
                refreshFallbackFor?.let { AccountStore.tokens(it)?.refreshToken } ?: ""
            },
            expiresAtMillis = System.currentTimeMillis() +
                json.optLong("expires_in", 3_600L) * 1_000,
        )
    }

    companion object {
        private const val CATALOG_QUERY_KEPT = "-._~!$'()*,;:@/?"

        private const val rateLimitMaxRetries = 4

        const val folderListPageCap = 1000

        // Process-wide, so the locks outlive any single client instance.
        private val refreshLocks = ConcurrentHashMap<String, Mutex>()
    }
}

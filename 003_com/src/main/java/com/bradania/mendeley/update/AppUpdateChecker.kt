package com.bradania.mendeley.update

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Persisted update check: caches the last fetched body, refreshes it
 * when the last check is stale, and exposes the resulting [decision].
 */
class AppUpdateChecker(
    private val store: Store,
    private val source: Source,
    private val platform: String,
    private val currentVersion: String,
    private val currentBuild: Int,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** Where the body is cached and cycles are tracked. */
    interface Store {
        var checkedAtMillis: Long
        var body: String?

        /** The latest version the user dismissed a recommendation for. */
        var dismissedLatest: String?

        /** When [body] was cached; 0 = unknown. */
        var bodyAtMillis: Long
            get() = 0L
            set(_) {}
    }

    /** The network seam: returns the raw body, or null on any failure. */
    interface Source {
        suspend fun fetch(): String?
    }

    /** Production constructor over the shared preferences and the site. */
    constructor(
        context: Context,
        platform: String,
        currentVersion: String,
        currentBuild: Int,
        endpoint: String = DEFAULT_ENDPOINT,
        http: OkHttpClient = defaultHttp(),
        now: () -> Long = { System.currentTimeMillis() },
    ) : this(
        store = PreferencesStore(
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
        ),
        source = OkHttpSource(http, endpoint, "$platform/$currentVersion ($currentBuild)"),
        platform = platform,
        currentVersion = currentVersion,
        currentBuild = currentBuild,
        now = now,
    )

    /** Serialises checks so overlapping triggers don't fetch concurrently. */
    private val checking = Mutex()

    // Written under the mutex in fetchAndApply but read without it by current and messageFor.
    @Volatile
    private var info: AppUpdateInfo = decodeStored()

    var decision: AppUpdatePolicy.Decision by mutableStateOf(
        AppUpdatePolicy.decide(currentVersion, currentBuild, info),
    )
        private set

    /** The last successfully decoded update info. */
    val current: AppUpdateInfo get() = info

    /** When the cached body was fetched; null when nothing ever arrived. */
    val bodyReceivedAtMillis: Long?
        get() = store.bodyAtMillis.takeIf { it > 0L && store.body != null }

    // Held as state too, so a prompt reading pendingRecommendation goes away once it is dismissed.
    var dismissedLatest: String? by mutableStateOf(store.dismissedLatest)
        private set

    /** The dashboard's recommendation, unless the user dismissed exactly this version. */
    val pendingRecommendation: AppUpdatePolicy.Decision?
        get() = decision.takeIf {
            // Only an exact match with the dismissed version hides it; any other target reappears.
            it.kind == AppUpdatePolicy.Kind.RECOMMENDED &&
                it.target != dismissedLatest
        }

    fun dismissRecommendation() {
        // Records whatever the current target is, so a later decision naming a different version
        // makes the recommendation pending again.
        store.dismissedLatest = decision.target
        dismissedLatest = decision.target
    }

    /** The current info's message in [languageTag]. */
    fun messageFor(languageTag: String): String? = info.messageFor(languageTag)

    /** Fetches only when the last check is stale; otherwise returns the current decision. */
    suspend fun checkIfStale(): AppUpdatePolicy.Decision = checking.withLock {
        // Returns the existing decision without touching the store when the last check is still
        // fresh.
        if (AppUpdatePolicy.isStale(store.checkedAtMillis, now())) fetchAndApply() else decision
    }

    /** Fetches regardless of staleness. */
    suspend fun check(): AppUpdatePolicy.Decision = checking.withLock { fetchAndApply() }

    /** Caller must hold [checking]; returns the resulting decision. */
    private suspend fun fetchAndApply(): AppUpdatePolicy.Decision {
        // A failed fetch still records the check time; the cached body stays.
        val body = source.fetch()
        // Stamped before decoding, so a failed or malformed fetch still defers the next stale
        // check instead of retrying on every trigger.
        store.checkedAtMillis = now()
        // A body that fails to decode is treated like a failed fetch: it is not cached, so the
        // last good body and info survive a malformed response.
        val fresh = body?.let { runCatching { AppUpdateInfo.decode(it, platform) }.getOrNull() }
        if (fresh != null) {
            store.body = body
            store.bodyAtMillis = now()
            info = fresh
        }
        // Recomputed even when nothing new arrived, so the returned decision always reflects the
        // info currently held.
        decision = AppUpdatePolicy.decide(currentVersion, currentBuild, info)
        return decision
    }

    // Runs during construction; a missing or undecodable cached body falls back to NONE rather
    // than throwing.
    private fun decodeStored(): AppUpdateInfo {
        val stored = store.body ?: return AppUpdateInfo.NONE
        return runCatching { AppUpdateInfo.decode(stored, platform) }.getOrDefault(AppUpdateInfo.NONE)
    }

    // Each setter commits with apply(), which writes to disk asynchronously; reads from the same
    // preferences see the new value at once.
    class PreferencesStore(private val prefs: SharedPreferences) : Store {
        override var checkedAtMillis: Long
            get() = prefs.getLong(KEY_CHECKED_AT, 0L)
            set(value) = prefs.edit().putLong(KEY_CHECKED_AT, value).apply()

        override var body: String?
            get() = prefs.getString(KEY_BODY, null)
            set(value) = prefs.edit().putString(KEY_BODY, value).apply()

        override var dismissedLatest: String?
            get() = prefs.getString(KEY_DISMISSED, null)
            set(value) = prefs.edit().putString(KEY_DISMISSED, value).apply()

        /**
         * Defaults to 0 when never written, which bodyReceivedAtMillis treats as unknown.
         */
        override var bodyAtMillis: Long
            get() = prefs.getLong(KEY_BODY_AT, 0L)
            set(value) = prefs.edit().putLong(KEY_BODY_AT, value).apply()
    }

    class OkHttpSource(
        private val http: OkHttpClient,
        private val endpoint: String,
        private val clientHeader: String,
    ) : Source {
        override suspend fun fetch(): String? = withContext(Dispatchers.IO) {
            // Any exception, including a non-200 status, becomes null, so callers only see a body
            // or null.
            runCatching {
                val request = Request.Builder()
                    .url(endpoint)
                    .header("Accept", "application/json")
                    // Identifies this client to the backend.
                    .header("X-Bradania-Client", clientHeader)
                    .get()
                    .build()
                // The response is closed by use even when a non-200 code throws.
                http.newCall(request).execute().use { response ->
                    // Anything but 200 counts as a failure for this cycle.
                    if (response.code != 200) throw IOException("http ${response.code}")
                    response.body.string()
                }
            }.onFailure { Log.i(TAG, "check failed: ${it::class.java.simpleName}") }.getOrNull()
        }
    }

    companion object {
        private const val TAG = "BradaniaUpdate"
        private const val PREFS = "app_update"
        private const val KEY_CHECKED_AT = "checkedAt"
        private const val KEY_BODY = "body"
        private const val KEY_DISMISSED = "dismissedLatest"
        private const val KEY_BODY_AT = "bodyAt"

        /**
         * The update site's base, overridable via the `bradania.update.feed` system property; trimEnd
         * only removes a trailing slash from the base, so the path is never joined with a doubled slash.
         */
        val DEFAULT_ENDPOINT =
            (System.getProperty("bradania.update.feed") ?: "https://updates.example").trimEnd('/') + "/api/app-update"

        /**
         * Bounds a check at roughly 10 s to connect plus 15 s per read, so a hung server cannot
         * hold the mutex indefinitely.
         */
        private fun defaultHttp(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}

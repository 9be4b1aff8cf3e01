/*
 * Keeps a Compose-observable list of products built by merging the bundled catalog with a remote
 * one cached in SharedPreferences, then filtering it for the current id and platform. The
 * constructor builds the list at once. refresh fetches the remote JSON at most once per interval,
 * caches it only if it decodes, stamps the check time and rebuilds the list.
 */
package com.bradania.mendeley.family

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.family.FamilyEdition
import com.bradania.mendeley.family.FamilyCatalog.Platform
import com.bradania.mendeley.family.FamilyCatalog.Product
import com.bradania.mendeley.mendeley.MendeleyConfig
import com.bradania.zotero.ui.singletonStateOf
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class FamilyCatalogStore(
    private val prefs: () -> SharedPreferences?,
    private val platform: Platform,
    private val currentId: () -> String = { FamilyEdition.currentId },
    private val fetch: suspend () -> String? = { fetchRemote() },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    var products: List<Product> by singletonStateOf(emptyList<Product>())
        private set

    private val refreshing = Mutex()

    init {
        recompute()
    }

    suspend fun refresh(force: Boolean = false) {
        // Skip if another refresh is already running.
        if (!refreshing.tryLock()) return
        try {
            val currentPrefs = prefs()
            // A missing prefs object or key gives 0, so the elapsed time is large and a fetch
            // happens. A clock set backwards gives a negative difference, which also falls outside
            // the range and fetches.
            val checkedAt = currentPrefs?.getLong(KEY_CHECKED_AT, 0L) ?: 0L
            // Unless forced, only refetch once the refresh interval has passed.
            if (!force && (now() - checkedAt) in 0 until FamilyCatalog.REFRESH_INTERVAL_MILLIS) return
            // Thrown fetch errors become null.
            val raw = runCatching { fetch() }.getOrNull()
            if (currentPrefs != null) {
                currentPrefs.edit().apply {
                    // A null or undecodable payload leaves the previous cached catalog in place.
                    // The check time is still written, so a failed fetch waits a full interval
                    // unless forced.
                    if (raw != null && FamilyCatalog.decode(raw) != null) {
                        putString(KEY_REMOTE, raw)
                    }
                    putLong(KEY_CHECKED_AT, now())
                    apply()
                }
            }
            recompute()
        } finally {
            // Unlocking in finally means a thrown error cannot leave later refreshes skipped
            // forever.
            refreshing.unlock()
        }
    }

    fun recompute() {
        val remote = FamilyCatalog.decode(prefs()?.getString(KEY_REMOTE, null))
        val next = FamilyCatalog.listed(FamilyCatalog.merged(FamilyCatalog.bundled, remote), currentId(), platform)
        // Assigning only on change avoids needless state updates for observers.
        if (next != products) {
            products = next
        }
    }

    fun product(id: String): Product? = products.firstOrNull { it.id == id }

    companion object {
        const val KEY_REMOTE = "catalog.remote"
        const val KEY_CHECKED_AT = "catalog.checkedAt"

        private val http by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
        }

        suspend fun fetchRemote(
            url: String = FamilyCatalog.REMOTE_URL,
            client: OkHttpClient = http,
        ): String? = withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", MendeleyConfig.BRADANIA_USER_AGENT)
                .build()
            runCatching {
                client.newCall(request).execute().use { response ->
                    if (response.code == 200) response.body.string() else null
                }
            }.getOrNull()
        }
    }
}

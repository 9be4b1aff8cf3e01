package com.bradania.zotero.reader

import android.content.Context
import android.content.SharedPreferences
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroConflictException
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor

/**
 * Reading-position sync over Zotero's settings API.
 *
 * Each attachment's position is stored under the
 * [ZoteroClient.lastPageIndexSettingKey] setting. On a version conflict
 * the current value and version are reloaded: if the server holds a newer
 * version than the one we wrote against, its page is adopted; otherwise
 * the write is retried with the fresh version, a bounded number of times.
 */
class ReadingPositionSync(
    appContext: Context,
    private val client: ZoteroClient,
) {
    private data class Remote(val pageIndex: Int, val version: Int)

    /**
     * Per-account record of the last synced version for each setting key,
     * namespaced by user so accounts on one device don't share state.
     */
    private val prefs: SharedPreferences =
        appContext.applicationContext.getSharedPreferences(
            AccountStore.prefsName("reading_position_versions", client.userId),
            Context.MODE_PRIVATE,
        )

    /** Last page seen on the server per setting key, across [pull] and [push] alike. */
    private val seenPages = ConcurrentHashMap<String, Int>()

    /**
     * The page the server most recently reported for [context]'s
     * attachment, updated every time [pull] or [push] learns what the
     * server has. Null until a pull or push has succeeded at least once.
     */
    fun lastSeenPage(context: ZoteroSyncContext): Int? =
        seenPages[ZoteroClient.lastPageIndexSettingKey(context.groupId, context.attachmentKey)]

    /**
     * The zero-based page index to open [context]'s document to, or null
     * to keep the current position (not signed in, no remote value, or
     * the remote version is not newer than the one already known).
     */
    suspend fun pull(context: ZoteroSyncContext): Int? {
        if (!client.isSignedIn) return null

        val key = ZoteroClient.lastPageIndexSettingKey(context.groupId, context.attachmentKey)
        val fetched = fetchRemote(key) ?: return null
        val (remotePage, remoteVersion) = fetched
        // Read before remember() below overwrites it, or the newer-version check could never pass.
        val storedVersion = knownVersion(key)
        // Record the remote version even when there is nothing to open.
        remember(key, remoteVersion)
        // Record the page the server reported, for [lastSeenPage].
        seenPages[key] = remotePage
        // Nothing newer than what is already known.
        if (storedVersion != null && remoteVersion <= storedVersion) return null

        return remotePage
    }

    /**
     * Pushes [pageIndex] (zero-based) for [context]'s attachment. Returns
     * the stored page on success, or the server's page when a conflict
     * reveals a newer remote version. Returns null when not signed in, on
     * any server error, or when the conflict-retry loop can't settle.
     */
    suspend fun push(
        context: ZoteroSyncContext,
        pageIndex: Int,
    ): Int? {
        if (!client.isSignedIn) return null

        val key = ZoteroClient.lastPageIndexSettingKey(context.groupId, context.attachmentKey)
        // At most one retry: a second conflict without a newer remote version ends in null.
        repeat(2) {
            // No remembered version = never synced this setting from this
            // device, so write against version 0.
            val version = knownVersion(key) ?: 0
            try {
                val stored = client.putSetting(key, pageIndex, version)
                // Stores the version the server returned for this write, not the one sent, so the
                // next push writes against it.
                remember(key, stored)
                seenPages[key] = pageIndex
                return pageIndex
            } catch (e: ZoteroConflictException) {
                // Someone else wrote it since we last looked: reload the
                // current value and version.
                val fetched = fetchRemote(key) ?: return null
                // The retry reads this version through knownVersion(), so it must be stored before
                // the loop repeats.
                remember(key, fetched.version)
                seenPages[key] = fetched.pageIndex
                // A newer version is on the server: adopt its page.
                if (fetched.version > version) return fetched.pageIndex
                // Otherwise retry with the freshly remembered version.
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the catch-all below,
                // which returns null.
                throw e
            } catch (_: Exception) {
                return null
            }
        }
        return null
    }

    /**
     * One fetch of [key]'s `{value, version}`. Null on a missing setting
     * (or any server error) — both just mean "no known position".
     */
    private suspend fun fetchRemote(key: String): Remote? {
        val setting = runCatching { client.settings()[key] }.getOrNull() ?: return null
        val page = integerValue(setting.value) ?: return null
        return Remote(page, setting.version)
    }

    /**
     * getInt alone can't tell a stored version 0 from a missing key, so contains() keeps "never
     * synced" as null.
     */
    private fun knownVersion(key: String): Int? =
        if (prefs.contains(key)) prefs.getInt(key, 0) else null

    private fun remember(
        key: String,
        version: Int,
    ) {
        // apply() writes to disk in the background, but the in-memory value is visible to
        // knownVersion() right away.
        prefs.edit().putInt(key, version).apply()
    }

    companion object {
        /**
         * Converts a setting value to an Int when it holds an integral value
         * within Int range (as a number or a numeric string); otherwise null.
         */
        internal fun integerValue(value: Any?): Int? =
            when (value) {
                is Int -> value
                is Long -> if (value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) value.toInt() else null
                is Double ->
                    if (!value.isFinite() || value != floor(value) || value < Int.MIN_VALUE || value > Int.MAX_VALUE) {
                        // Fractional, NaN, infinite or out-of-range values give null, e.g. 3.5 or
                        // 1e10.
                        null
                    } else {
                        // Only whole numbers within Int range get here, e.g. 3.0 becomes 3.
                        value.toInt()
                    }
                is Float -> integerValue(value.toDouble())
                is Number -> integerValue(value.toDouble())
                is String -> value.trim().toIntOrNull()
                else -> null
            }
    }
}

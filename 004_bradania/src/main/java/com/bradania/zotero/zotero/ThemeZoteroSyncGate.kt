package com.bradania.zotero.zotero

import com.bradania.zotero.zotero.ThemeZoteroSend.Result
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Throttles remote checks per account and theme, and remembers which conflicts were already
 * announced; one shared instance serves all callers.
 */
class ThemeZoteroSyncGate {
    private val lastChecked = HashMap<String, Long>()
    private val announced = HashSet<String>()

    /**
     * Claims the slot only when it returns true, so two callers within three minutes get true then
     * false.
     */
    @Synchronized fun shouldCheck(theme: String, account: String, nowMillis: Long = System.currentTimeMillis()) = checkKey(theme, account).let { key ->
        val last = lastChecked[key]
        (last == null || nowMillis - last >= INTERVAL_MILLIS).also { if (it) lastChecked[key] = nowMillis }
    }

    @Synchronized fun noteChecked(theme: String, account: String, nowMillis: Long = System.currentTimeMillis()) { lastChecked[checkKey(theme, account)] = nowMillis }

    // A transient remote miss must not throttle the next retry for three minutes.
    @Synchronized fun missed(theme: String, account: String) { lastChecked.remove(checkKey(theme, account)) }

    // Runs the check once, then again after each wait, until it gives an answer.
    // A BUSY answer stops retrying and yields null; attempts run in the caller's coroutine.
    suspend fun look(
        theme: String, account: String,
        waits: LongArray = RETRY_WAITS_MILLIS,
        failed: (Exception, Int) -> Unit = { _, _ -> },
        check: suspend () -> Result
    ): Result? {
        var succeeded = false
        // An exception counts as much as a miss: it is reported and the next attempt follows.
        try {
            // Runs waits.size + 1 attempts; with the default waits that is four tries over at most
            // 19 seconds of waiting.
            for (attempt in 0..waits.size) {
                if (attempt > 0) delay(waits[attempt - 1])
                // Cancellation is rethrown so a cancelled coroutine stops instead of being counted
                // as a failed attempt.
                val result = try { check() } catch (e: CancellationException) { throw e } catch (e: Exception) { failed(e, attempt + 1); continue }
                if (result == Result.BUSY) break
                succeeded = true
                return result
            }
            return null
        } finally {
            // Only a read that ran to an answer keeps the three-minute throttle;
            // anything else clears it so the next check may run at once.
            if (!succeeded) missed(theme, account)
        }
    }

    // Each conflict is announced once per theme, note key and note version.
    @Synchronized fun shouldAnnounceBoth(theme: String, record: ThemeZoteroNoteRecord?): Boolean =
        announced.add("$theme\u001f${record?.key ?: ""}\u001f${record?.version ?: -1}")

    /**
     * Not synchronized itself; the only shared state it touches goes through shouldAnnounceBoth.
     */
    fun shouldAnnounce(result: Result, theme: String, record: ThemeZoteroNoteRecord?): Boolean = when (result) {
        // Nothing decided, so nothing to announce.
        Result.BUSY -> false
        // Conflicts and holds are announced only once per note version.
        Result.BOTH_EDITED, Result.HELD -> shouldAnnounceBoth(theme, record)
        // Every other result is always announced.
        else -> true
    }

    /**
     * Unit separator keeps an account and theme containing ordinary punctuation from forming the
     * same key.
     */
    private fun checkKey(theme: String, account: String) = "$account\u001f$theme"

    companion object {
        const val INTERVAL_MILLIS = 3 * 60_000L
        val RETRY_WAITS_MILLIS = longArrayOf(2_000, 5_000, 12_000)
        val shared = ThemeZoteroSyncGate()

    }
}

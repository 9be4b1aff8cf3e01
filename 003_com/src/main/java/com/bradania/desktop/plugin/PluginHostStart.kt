package com.bradania.desktop.plugin

import android.util.Log
import kotlinx.coroutines.delay

internal suspend fun pluginHostStart() {
    // Starting near the maximum forces a remote refresh on the first pass; halving keeps the added
    // 30 000 steps from overflowing.
    var sinceRemote = Long.MAX_VALUE / 2
    while (true) {
        if (sinceRemote >= 30 * 60_000L) {
            // A failed refresh still resets the clock; the next attempt waits the full interval.
            try { PluginHost.refreshRemote(false) } catch (e: Throwable) {}
            sinceRemote = 0
        }
        try { PluginHost.apply() } catch (t: Throwable) {
            Log.w("BradaniaTranslate", "host check failed: ${t::class.simpleName}")
        }
        delay(30_000)
        sinceRemote += 30_000
    }
}

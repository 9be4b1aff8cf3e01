/*
 * Polls the network every 30 seconds and logs only changes, so a steady state writes nothing. The
 * loop ends only when the calling coroutine is cancelled, which takes effect at the delay.
 */
package com.bradania.desktop.platform

import android.util.Log

import kotlinx.coroutines.delay

/** How often the network is looked at, in ms. */
private const val NETWORK_WATCH_MS = 30_000L

/**
 * Follows [DesktopNetwork.isOnline] for as long as the caller's coroutine lives, logging each
 * change between online and offline.
 */
suspend fun DesktopNetwork.watch() {
    var wasOnline = isOnline()
    while (true) {
        delay(NETWORK_WATCH_MS)
        val nowOnline = isOnline()
        if (nowOnline != wasOnline) Log.i("DesktopNetwork", if (nowOnline) "online" else "offline")
        wasOnline = nowOnline
    }
}

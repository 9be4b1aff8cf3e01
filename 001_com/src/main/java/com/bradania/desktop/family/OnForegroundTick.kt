/*
 * Forwards a foreground tick to DesktopCheckFamily, suspending until its tick returns.
 */
package com.bradania.desktop.family

internal suspend fun onForegroundTick() {
    DesktopCheckFamily.tick()
}

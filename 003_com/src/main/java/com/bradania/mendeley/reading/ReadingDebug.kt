package com.bradania.mendeley.reading

import android.util.Log

/**
 * Debug diagnostics for the reading layout, enabled with
 * `adb shell setprop log.tag.ReadingBlocks DEBUG`. When off, [log] is a single cheap check and
 * no sink is handed out.
 */
object ReadingDebug {
    const val TAG = "ReadingBlocks"

    /**
     * The property is read again on every access, so a setprop change applies without a restart.
     */
    val enabled: Boolean get() = Log.isLoggable(TAG, Log.DEBUG)

    fun log(message: String) {
        Log.d(TAG, message)
    }

    /** Debug sink forwarding to [log], or null when logging is off. */
    val sink: ((String) -> Unit)? get() = if (enabled) ::log else null
}

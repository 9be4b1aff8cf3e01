package com.bradania.desktop.plugin

import android.content.Context

import androidx.core.content.edit

import com.bradania.desktop.platform.DesktopPlatform

/**
 * The plugin's own working state - the on/off toggles, the chosen network,
 * and the port - in one private preference file. Each field persists at the
 * moment it is set.
 */
object HostPrefs {

    private const val NAME = "plugin_host"
    private const val KEY_HOST = "host"
    private const val KEY_REQUESTS = "requests"
    private const val KEY_WAKE = "wakeHelper"
    private const val KEY_NETWORK = "network"
    private const val KEY_PORT = "port"
    private const val KEY_TRAY_NOTICE = "trayNoticeShown"
    private const val KEY_LAST_SERVED = "lastRequestServedAt"

    /**
     * Lazy, so the platform context must be set before any field is first read or written.
     */
    private val prefs by lazy {
        DesktopPlatform.context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    /** Whether this computer listens at all. */
    var hostOn: Boolean
        get() = prefs.getBoolean(KEY_HOST, false)
        set(value) = prefs.edit { putBoolean(KEY_HOST, value) }

    /** Whether requests from the phone are served. */
    var requestsOn: Boolean
        get() = prefs.getBoolean(KEY_REQUESTS, false)
        set(value) = prefs.edit { putBoolean(KEY_REQUESTS, value) }

    /** Whether the wake helper is on. */
    var wakeHelperOn: Boolean
        get() = prefs.getBoolean(KEY_WAKE, false)
        set(value) = prefs.edit { putBoolean(KEY_WAKE, value) }

    /** The chosen network; null until one has been picked. */
    var network: String?
        get() = prefs.getString(KEY_NETWORK, null)
        set(value) = prefs.edit { putString(KEY_NETWORK, value) }

    /** The stored port; 0 until one has been set. */
    var port: Int
        get() = prefs.getInt(KEY_PORT, 0)
        set(value) = prefs.edit { putInt(KEY_PORT, value) }

    /** Whether the tray notice was shown. Persisted, so it is shown only once. */
    var trayNoticeShown: Boolean
        get() = prefs.getBoolean(KEY_TRAY_NOTICE, false)
        set(value) = prefs.edit { putBoolean(KEY_TRAY_NOTICE, value) }

    /** Wall-clock millis of the last phone request this computer served;
     *  0 until the first. */
    var lastRequestServedAt: Long
        get() = prefs.getLong(KEY_LAST_SERVED, 0L)
        set(value) = prefs.edit { putLong(KEY_LAST_SERVED, value) }
}

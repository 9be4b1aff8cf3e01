/*
 * Persists the plugin host switches, the chosen network and port, a one-time tray notice flag and
 * the last request-served time in a private SharedPreferences file. Every getter reads the file
 * afresh and every setter writes through apply(), so nothing is cached here and writes land
 * asynchronously. Unset keys read as false, null, 0 or 0L.
 */
package com.bradania.desktop.plugin

import android.content.Context

import com.bradania.desktop.platform.DesktopPlatform

object HostPrefs {

    private const val NAME = "plugin_host"
    private const val KEY_HOST = "host"
    private const val KEY_REQUESTS = "requests"
    private const val KEY_WAKE = "wakeHelper"
    private const val KEY_LIBRARY = "library"
    private const val KEY_NETWORK = "network"
    private const val KEY_PORT = "port"

    /**
     * Lazy, so DesktopPlatform.context must be set before any property here is first read or
     * written.
     */
    private val prefs by lazy { DesktopPlatform.context.getSharedPreferences(NAME, Context.MODE_PRIVATE) }

    var hostOn: Boolean
        get() = prefs.getBoolean(KEY_HOST, false)
        set(v) = prefs.edit().putBoolean(KEY_HOST, v).apply()

    var requestsOn: Boolean
        get() = prefs.getBoolean(KEY_REQUESTS, false)
        set(v) = prefs.edit().putBoolean(KEY_REQUESTS, v).apply()

    var libraryOn: Boolean
        get() = prefs.getBoolean(KEY_LIBRARY, false)
        set(v) = prefs.edit().putBoolean(KEY_LIBRARY, v).apply()

    var wakeHelperOn: Boolean
        get() = prefs.getBoolean(KEY_WAKE, false)
        set(v) = prefs.edit().putBoolean(KEY_WAKE, v).apply()

    /**
     * Setting null removes the stored key, so it reads back as null.
     */
    var network: String?
        get() = prefs.getString(KEY_NETWORK, null)
        set(v) = prefs.edit().putString(KEY_NETWORK, v).apply()

    /**
     * Reads 0 when no port has been stored.
     */
    var port: Int
        get() = prefs.getInt(KEY_PORT, 0)
        set(v) = prefs.edit().putInt(KEY_PORT, v).apply()

    private const val KEY_TRAY_NOTICE = "trayNoticeShown"

    var trayNoticeShown: Boolean
        get() = prefs.getBoolean(KEY_TRAY_NOTICE, false)
        set(v) = prefs.edit().putBoolean(KEY_TRAY_NOTICE, v).apply()

    private const val KEY_LAST_SERVED = "lastRequestServedAt"

    /**
     * 0L means no request has been recorded yet.
     */
    var lastRequestServedAt: Long
        get() = prefs.getLong(KEY_LAST_SERVED, 0L)
        set(v) = prefs.edit().putLong(KEY_LAST_SERVED, v).apply()
}

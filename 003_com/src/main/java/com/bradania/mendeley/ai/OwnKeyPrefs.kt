/*
 * Stores strings, booleans and longs by key behind one interface, so settings code can run on
 * SharedPreferences or on a plain map. Both backings read an absent key as null, false or 0L, and
 * setting a null string removes the key.
 */
package com.bradania.mendeley.ai

import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.concurrent.ConcurrentHashMap

/**
 * Key-value storage for the Own-key settings, backed either by [SharedPreferences] or by an
 * in-memory map.
 */
interface OwnKeyPrefs {
    fun string(key: String): String?

    fun setString(key: String, value: String?)

    fun bool(key: String): Boolean

    fun setBool(key: String, value: Boolean)

    fun long(key: String): Long

    fun setLong(key: String, value: Long)

    class Shared(private val prefs: SharedPreferences) : OwnKeyPrefs {
        override fun string(key: String): String? = prefs.getString(key, null)

        // Each setter opens its own edit block, which with the default commit flag is applied
        // asynchronously, so separate calls are not grouped together.
        override fun setString(key: String, value: String?) {
            prefs.edit {
                if (value == null) remove(key) else putString(key, value)
            }
        }

        override fun bool(key: String): Boolean = prefs.getBoolean(key, false)

        override fun setBool(key: String, value: Boolean) {
            prefs.edit { putBoolean(key, value) }
        }

        override fun long(key: String): Long = prefs.getLong(key, 0L)

        override fun setLong(key: String, value: Long) {
            prefs.edit { putLong(key, value) }
        }
    }

    class InMemory : OwnKeyPrefs {
        /**
         * Values of all three types share one map, so a key written as one type reads back as that
         * type's default through another getter.
         */
        private val values = ConcurrentHashMap<String, Any>()

        override fun string(key: String): String? = values[key] as? String

        override fun setString(key: String, value: String?) {
            // ConcurrentHashMap rejects null values, so null removes the key instead.
            if (value == null) values.remove(key) else values[key] = value
        }

        override fun bool(key: String): Boolean = values[key] as? Boolean ?: false

        override fun setBool(key: String, value: Boolean) {
            values[key] = value
        }

        override fun long(key: String): Long = values[key] as? Long ?: 0L

        override fun setLong(key: String, value: Long) {
            values[key] = value
        }
    }
}

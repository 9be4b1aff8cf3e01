/*
 * Stores the accepted family code under one preferences key, always in normalized form, and runs
 * it through FamilyCode.normalize again when reading it back. The preferences are fetched through
 * prefsOf on every call, so each operation does nothing while prefsOf returns null.
 */
package com.bradania.mendeley.family

import android.content.SharedPreferences

/**
 * The family code this device entered and the server accepted, kept in preferences so later
 * checks can present it again.
 */
class FamilyCodeStore(private val prefsOf: () -> SharedPreferences?) {
    /** The stored code, or null when none is stored (or before the preferences exist). */
    fun current(): String? = prefsOf()?.getString(KEY, null)?.let { FamilyCode.normalize(it) }

    /** Keeps [code] in normalized form. */
    fun store(code: String) {
        // Input that is not a valid code is ignored and leaves any earlier code in place.
        val normalized = FamilyCode.normalize(code) ?: return
        prefsOf()?.edit()?.putString(KEY, normalized)?.apply()
    }

    /** Drops the stored code. */
    fun forget() {
        prefsOf()?.edit()?.remove(KEY)?.apply()
    }

    private companion object {
        const val KEY = "family.code"
    }
}

package com.bradania.mendeley.billing

import android.content.SharedPreferences

/** Verified licenses, kept per account. */
class LicenseVault(private val prefs: SharedPreferences, private val verifier: LicenseVerifier) {

    /** Whether this account holds a valid Pro license on this device. */
    fun holdsPro(accountId: String): Boolean =
        prefs.getString(key(accountId), null)
            ?.let { verifier.verify(it, accountId)?.entitlements?.contains("pro") == true }
            ?: false

    /**
     * The first stored license among the given accounts that verifies, grants Pro and is not
     * a tester license.
     */
    fun ownerLicense(accountIds: List<String>): String? =
        accountIds.firstNotNullOfOrNull { id ->
            prefs.getString(key(id), null)
                ?.takeIf { verifier.verify(it, id)?.let { l -> l.entitlements.contains("pro") && l.source != "tester" } == true }
        }

    /** Stores a license only if it verifies for this account. */
    fun store(accountId: String, jws: String) {
        // A license that fails verification for this account is dropped silently, leaving any
        // stored one in place.
        if (verifier.verify(jws, accountId) == null) return
        prefs.edit().putString(key(accountId), jws).apply()
    }

    /** Removes the stored license for this account. */
    fun drop(accountId: String, immediately: Boolean = false) {
        // commit suits callers that must see the removal on disk before continuing, such as before
        // the process ends.
        val edit = prefs.edit().remove(key(accountId))
        // commit writes synchronously; apply writes in the background.
        if (immediately) edit.commit() else edit.apply()
    }

    /**
     * One entry per account, so licenses of different accounts on one device do not overwrite each
     * other.
     */
    private fun key(accountId: String) = "license.$accountId"
}

package com.bradania.mendeley.billing

import android.content.Context

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "One local PDF open + annotation" for a non-subscribed user, tracked per
 * PDF by a content fingerprint (a SHA-1 of the file's bytes) rather than by
 * its path.
 */
object LocalPdfAllowance {
    /**
     * At most this many distinct fingerprints are ever admitted free; with 1, the second new PDF
     * falls through to the gate.
     */
    const val PDFS = 1
    const val KEY = "bradania.purchase.freeOpenedLocalPdfIDs"
    private const val PREFS = "purchase_allowance"

    /**
     * Pure decision. [state] is the entitlement state; [alreadyOpened] =
     * fingerprints already opened once (unlimited for those); [id] this PDF's
     * fingerprint.
     */
    fun allows(
        id: String,
        state: Entitlements.State,
        alreadyOpened: List<String>,
    ): Boolean {
        // Only a user who still has the trial available gets the free open; every other locked
        // state is refused here.
        if (state != Entitlements.State.TrialAvailable) return false
        // A fingerprint already recorded reopens without limit, even once the set is full.
        if (alreadyOpened.contains(id)) return true // unlimited once opened
        // An empty set gives 0 < 1, so the first new PDF is admitted.
        return alreadyOpened.size < PDFS
    }

    /**
     * Whether another NEW local PDF may be opened at all — the check before a
     * fingerprint exists.
     */
    fun hasRoom(
        state: Entitlements.State,
        alreadyOpened: List<String>,
    ): Boolean =
        state == Entitlements.State.TrialAvailable && alreadyOpened.size < PDFS

    /** App-layer convenience: reads the persisted opened-set. */
    fun hasRoom(context: Context, entitlements: Entitlements = BillingStore.entitlements): Boolean =
        hasRoom(entitlements.state, openedIds(context))

    fun allows(context: Context, id: String, entitlements: Entitlements = BillingStore.entitlements): Boolean =
        allows(id, entitlements.state, openedIds(context))

    /**
     * Fingerprints are stored in one string through FirstPaperAllowance's encoding, so both must
     * agree on the format.
     */
    fun openedIds(context: Context): List<String> =
        FirstPaperAllowance.decode(prefs(context).getString(KEY, null))

    /** Record a PDF as opened-and-allowed — call only once a new local PDF is
     *  actually admitted, never for a blocked open. */
    fun noteOpened(context: Context, id: String) {
        val current = openedIds(context)
        // A duplicate id is not appended, so reopening the same content never uses up the
        // allowance.
        if (id in current) return
        prefs(context).edit().putString(KEY, FirstPaperAllowance.encode(current + id)).apply()
    }

    /** Clears the opened set. */
    fun reset(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }

    /**
     * SHA-1 of the file's bytes, hex.
     */
    fun fingerprint(file: File): String {
        // Content is hashed, not the path, so a copy or rename of the same bytes maps to the same
        // id.
        val digest = MessageDigest.getInstance("SHA-1")
        FileInputStream(file).use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each digest byte becomes two lowercase hex digits, giving a 40-character id for SHA-1.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // ── open-flow decision — ONE open-or-paywall branch both openers share ──
    // A local PDF opens free once, dedup'd by content fingerprint.

    /**
     * Whether the user may open a local PDF identified by [id] (fingerprint).
     * Unlocked users always; if the allowance admits [id], record it as opened
     * and return true; otherwise defer to [gate] and return its answer.
     */
    fun mayOpen(context: Context, id: String?, gate: () -> Boolean): Boolean {
        val e = BillingStore.entitlements
        // Unlocked users are never recorded, so the opened set reflects only free opens.
        if (e.isUnlocked) return true
        // A null id (the file could not be hashed) skips the allowance and goes straight to the
        // gate.
        if (id != null && allows(context, id, e)) {
            // Recording happens only on the admitted path, so a blocked open never consumes the
            // allowance.
            noteOpened(context, id) // consume the one free annotated open
            return true
        }
        return gate()
    }

    /**
     * File-based overload: fingerprints [file] off the main thread, then
     * decides. Unlocked users skip the (potentially large) hash entirely.
     * A file that cannot be hashed is decided without an id.
     */
    suspend fun mayOpen(context: Context, file: File, gate: () -> Boolean): Boolean {
        // Checked before hashing so unlocked users never read the whole file.
        if (BillingStore.entitlements.isUnlocked) return true
        // Any hashing failure becomes a null id rather than an exception.
        val id = withContext(Dispatchers.IO) { runCatching { fingerprint(file) }.getOrNull() }
        return mayOpen(context, id, gate)
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

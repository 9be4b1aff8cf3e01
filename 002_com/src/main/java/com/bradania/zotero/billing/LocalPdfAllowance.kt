package com.bradania.zotero.billing

import android.content.Context
import androidx.core.content.edit
import com.bradania.zotero.observability.Analytics
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The free allowance for opening local PDFs: while a trial is available, a
 * fixed number of distinct documents open free; anything beyond that goes to
 * the paywall. The set of documents already opened is kept locally in
 * shared preferences.
 */
object LocalPdfAllowance {

    /** Which gate to file when a PDF goes over. Both are the wall;
     *  [Analytics.PaywallGate] is how cohort tells adding from opening. */
    enum class Way(val gate: Analytics.PaywallGate) {
        OPEN(Analytics.PaywallGate.LOCAL_IMPORT),
        ADD(Analytics.PaywallGate.ADD_PDF),
    }

    /** How many local PDFs open free. */
    const val PDFS = 1

    /**
     * Renaming this file or KEY orphans stored ids and silently restores the allowance.
     */
    private const val PREFS = "purchase_allowance"
    const val KEY = "bradania.purchase.freeOpenedLocalPdfIDs"

    /**
     * Whether the set of free local PDFs already opened has room for **another**
     * one. A set rather than a count: opening the same document twice is one
     * entry, not two, so reopening a paper does not spend the allowance again.
     */
    fun hasRoom(
        state: Entitlements.State,
        alreadyOpened: List<String>,
    ): Boolean = state == Entitlements.State.TrialAvailable && alreadyOpened.size < PDFS

    /** True only for a single-PDF allowance while a trial is available. */
    fun contentDecides(state: Entitlements.State, pdfs: Int = PDFS): Boolean =
        pdfs == 1 && state == Entitlements.State.TrialAvailable

    /**
     * Defaults read BillingStore's live entitlements at call time, not at object creation.
     */
    fun contentDecides(entitlements: Entitlements = BillingStore.entitlements, pdfs: Int = PDFS): Boolean =
        contentDecides(entitlements.state, pdfs)

    fun hasRoom(context: Context, entitlements: Entitlements = BillingStore.entitlements): Boolean =
        hasRoom(entitlements.state, openedIds(context))

    /**
     * Pure: may this document be opened, given its stable [id] (a content
     * fingerprint, or the file name when it has none)?
     *
     * A document already in the opened set reopens free.
     */
    fun allows(id: String, state: Entitlements.State, alreadyOpened: List<String>): Boolean =
        if (state != Entitlements.State.TrialAvailable) false
        else id in alreadyOpened || hasRoom(state, alreadyOpened)

    fun allows(context: Context, id: String, entitlements: Entitlements = BillingStore.entitlements): Boolean =
        allows(id, entitlements.state, openedIds(context))

    /**
     * A missing key decodes through FirstPaperAllowance, the same codec the write path uses, so
     * both sides must stay paired.
     */
    fun openedIds(context: Context): List<String> =
        FirstPaperAllowance.decode(prefs(context).getString(KEY, null))

    /** Record a document as read. Idempotent. */
    fun noteOpened(context: Context, id: String) {
        // Read-then-write with no lock, so two concurrent first opens of different documents can
        // each see an empty set and the last write wins.
        val current = openedIds(context)
        // Skipping a known id keeps the stored set free of duplicates, so its size counts distinct
        // documents.
        if (id in current) return
        prefs(context).edit { putString(KEY, FirstPaperAllowance.encode(current + id)) }
    }

    fun reset(context: Context) {
        // Removing the key empties the opened set, so the full allowance is available again while
        // a trial is available.
        prefs(context).edit { remove(KEY) }
    }

    /**
     * SHA-1 of the file's bytes, used as an identity for the document.
     *
     * Stream, don't buffer, so the whole file never has to fit in memory.
     */
    fun fingerprint(file: File): String {
        // Hex of a 20-byte SHA-1 is 40 lowercase characters, stable across app runs, so the same
        // file maps to the same entry.
        val digest = MessageDigest.getInstance("SHA-1")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 16)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return hex(digest.digest())
    }

    /** For callers whose identity is derived in memory. */
    fun fingerprint(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-1").digest(bytes))

    /**
     * "%02x" pads each byte to two digits, so 0x0a becomes "0a" and every id has the same length.
     */
    private fun hex(digest: ByteArray): String = digest.joinToString("") { "%02x".format(it) }

    /**
     * [mayOpen] against [BillingStore]'s live state, with [gate] as the wall.
     * **Decide, record, then wall**: the spend happens only once the answer is
     * yes, so a file that hits the wall does not count as opened.
     */
    fun mayOpen(context: Context, id: String?, gate: () -> Boolean): Boolean =
        mayOpen(BillingStore.entitlements, id, openedIds(context), { noteOpened(context, it) }, gate)

    /**
     * Order matters: unlocked short-circuits, then an allowed id is spent before returning true,
     * and only a refusal reaches the wall. A null id can never use the allowance and goes straight
     * to the wall.
     */
    fun mayOpen(e: Entitlements, id: String?, alreadyOpened: List<String>, spend: (String) -> Unit, wall: () -> Boolean): Boolean {
        if (e.isUnlocked) return true
        if (id != null && allows(id, e.state, alreadyOpened)) {
            spend(id)
            return true
        }
        return wall()
    }

    /**
     * [mayOpen] **against bytes**: the file's content fingerprint, computed on
     * the IO dispatcher, serves as its id. Skips hashing when already unlocked.
     */
    suspend fun mayOpen(context: Context, file: File, gate: () -> Boolean): Boolean {
        // Checked before hashing so an unlocked user never pays for reading the whole file on the
        // IO dispatcher.
        if (BillingStore.entitlements.isUnlocked) return true
        return mayOpen(context, withContext(Dispatchers.IO) { fingerprint(file) }, gate)
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

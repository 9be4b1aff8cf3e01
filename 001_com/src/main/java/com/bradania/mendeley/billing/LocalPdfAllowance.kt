package com.bradania.mendeley.billing

import android.content.Context
import android.content.SharedPreferences
import com.bradania.mendeley.observability.Analytics
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Which local PDFs the free pool lets open.
 */
object LocalPdfAllowance {
    /** The free pool: one paper. */
    const val PDFS = 1

    /** The preferences key of the opened-set. */
    const val KEY = "bradania.purchase.freeOpenedLocalPdfIDs"

    /** What the user wants to do with one paper. */
    enum class Way(val gate: Analytics.PaywallGate) {
        OPEN(Analytics.PaywallGate.LOCAL_IMPORT),
        ADD(Analytics.PaywallGate.ADD_PDF),
    }

    /** The journal frame a paper spends from. */
    data class Frame(val key: String, val aliases: List<String> = emptyList()) {
        /**
         * The main key always comes first, followed by the aliases in order.
         */
        val keys: List<String> get() = listOf(key) + aliases
    }

    private const val PREFS = "purchase_allowance"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Whether an already-opened paper stays openable: only while the trial is available. */
    fun allows(id: String, state: Entitlements.State, alreadyOpened: List<String>): Boolean =
        state == Entitlements.State.TrialAvailable && alreadyOpened.contains(id)

    /**
     * Whether the opened-set's content hash decides: a one-paper pool while
     * the trial is available.
     */
    fun contentDecides(state: Entitlements.State, pdfs: Int = PDFS): Boolean =
        pdfs == 1 && state == Entitlements.State.TrialAvailable

    /** The same check against the live store's entitlements. */
    fun contentDecides(entitlements: Entitlements = BillingStore.entitlements, pdfs: Int = PDFS): Boolean =
        contentDecides(entitlements.state, pdfs)

    /** Whether this paper comes in free (see [FreePapers.hasRoom]). */
    fun comesInFree(entitlements: Entitlements = BillingStore.entitlements): Boolean =
        FreePapers.hasRoom(entitlements)

    /** The opened-set's fingerprints. */
    fun openedIds(context: Context): List<String> =
        FirstPaperAllowance.decode(prefs(context).getString(KEY, null))

    /** Remove every opened-set entry. */
    fun reset(context: Context) {
        // apply writes asynchronously, so a read straight after may still go through the in-memory
        // copy.
        prefs(context).edit().remove(KEY).apply()
    }

    /**
     * The paper's identity fingerprint — the lowercase-hex SHA-1 of its bytes,
     * streamed so a large PDF never lands on the heap.
     */
    fun fingerprint(file: File): String {
        // SHA-1 yields 20 bytes, so the result is always 40 hex characters.
        val digest = MessageDigest.getInstance("SHA-1")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            // read returns -1 only at end of stream; a zero-length read just updates nothing and
            // loops again.
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return hex(digest.digest())
    }

    /** Fingerprint of in-memory bytes. */
    fun fingerprint(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-1").digest(bytes))

    /**
     * The "%02x" format keeps leading zeros, so byte 0x0a becomes "0a" rather than "a" and every
     * fingerprint keeps the same length.
     */
    private fun hex(digest: ByteArray): String =
        digest.joinToString("") { "%02x".format(it) }

    /** The live-store check with the prefs opened-set and the [FreePapers] pool. */
    fun mayOpen(context: Context, id: String?, frame: Frame?, gate: () -> Boolean): Boolean =
        mayOpen(
            BillingStore.entitlements,
            id,
            openedIds(context),
            frame,
            { FreePapers.lets(it.keys) },
            { FreePapers.claim(it.key, it.aliases) },
            gate,
        )

    /**
     * A paper may be OPENED now: the overlord holds it, an already-opened
     * paper is allowed by the opened-set while the trial is available,
     * otherwise the journal frame's pool admits it (spend taken here),
     * otherwise the wall decides LIVE.
     */
    fun mayOpen(
        e: Entitlements,
        id: String?,
        alreadyOpened: List<String>,
        frame: Frame?,
        frameLets: (Frame) -> Boolean,
        frameTakes: (Frame) -> Unit,
        wall: () -> Boolean,
    ): Boolean {
        // Unlocked entitlements short-circuit every later check, so no opened-set lookup, pool
        // spend or wall is reached.
        if (e.isUnlocked) return true
        if (
            id != null &&
            allows(id, e.state, alreadyOpened)
        ) return true
        // The pool is asked before it is charged; claiming only after frameLets returns true keeps
        // a refused paper from using up the free slot.
        if (frame != null && frameLets(frame)) {
            frameTakes(frame)
            return true
        }
        // Reached only when nothing else admits the paper, so the wall fires just for papers that
        // would otherwise be blocked.
        return wall()
    }

    /** The decided endpoint — the prefs opened-set, the caller's journal frame, and the live wall. */
    suspend fun mayOpen(
        context: Context,
        file: File,
        frame: (File, String?) -> Frame?,
        gate: () -> Boolean,
    ): Boolean {
        // Checked before hashing so unlocked users never pay for reading the whole file.
        if (BillingStore.entitlements.isUnlocked) return true
        val (id, framed) = withContext(Dispatchers.IO) {
            // A read failure gives a null id rather than an exception, which skips the opened-set
            // check and leaves the frame and wall to decide.
            val fp = runCatching { fingerprint(file) }.getOrNull()
            // The frame builder gets the fingerprint too, possibly null, and its failure also
            // collapses to a null frame, which goes straight to the wall.
            fp to runCatching { frame(file, fp) }.getOrNull()
        }
        return mayOpen(context, id, framed, gate)
    }
}

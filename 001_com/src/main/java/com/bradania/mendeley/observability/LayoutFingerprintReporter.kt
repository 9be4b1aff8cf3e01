/*
 * Turns Reading-mode opens into layout fingerprints and reports each paper and digest once.
 * readingModeOpened parses the envelope's AST, takes document facts from a four-entry cache or
 * reads them, builds the fingerprint and hands it to noteReadingModeOpened. That method caches the
 * fingerprint by file id, saves it as the preview and calls sendIfDue. A send needs storage from
 * init, the stored switch on and a ledger that lacks the digest. setSharing replays the saved
 * preview when the switch is turned on. All persistence goes through Storage, which useStore can
 * replace.
 */
package com.bradania.mendeley.observability

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.reading.LayoutFingerprint
import com.bradania.mendeley.reading.LayoutFingerprintFacts
import com.bradania.mendeley.reading.ReadingLayoutIssueReport
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Opt-in reporting of one aggregate layout fingerprint per paper opened in Reading mode.
 *
 * Each open stores the latest fingerprint as a replayable preview. When the reader's switch is
 * on, a fingerprint whose digest the ledger has not yet recorded for that paper is sent through
 * [Analytics.layoutFingerprint] and then added to the ledger, so a repeat is not sent again.
 */
object LayoutFingerprintReporter {

    /** Document facts by file id, so a repeat open does not read the document again. */
    private val recent = Recent<LayoutFingerprint.Facts>()

    /** The latest fingerprints by file id. */
    private val byFileId = Recent<LayoutFingerprint>()

    /** Where the switch, ledger and preview persist. `null` until [init]. Internal: a test seam. */
    @Volatile
    internal var storage: Storage? = null

    fun init(context: Context) {
        // Repeat calls keep the first storage. The application context avoids holding an Activity.
        if (storage != null) return
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        storage = PrefsStorage(prefs)
    }

    /** Point this object at [replacement] with no cached state. */
    internal fun useStore(replacement: Storage?) {
        // The caches are cleared so a test never sees fingerprints or facts from an earlier store.
        storage = replacement
        byFileId.clear()
        recent.clear()
    }

    /**
     * Fact gathering and digest state for one Reading Mode document open. Without an envelope, or
     * with one that holds no readable AST, there is nothing to fingerprint. The font names are
     * read from [file] when it is given.
     */
    suspend fun readingModeOpened(document: OpenPdfDocument, fileId: String, envelope: String?, file: File? = null) {
        if (envelope == null) return
        // The JSON work runs on Dispatchers.Default, and a failed parse returns null to the elvis
        // return below, so no facts are read for a bad envelope.
        val ast = withContext(Dispatchers.Default) {
            try {
                // The envelope's "ast" field is itself a JSON string, so it is parsed a second
                // time.
                JSONObject(JSONObject(envelope).getString("ast"))
            } catch (_: Throwable) {
                // A malformed envelope yields no AST.
                null
            }
        }
            ?: return
        // Facts are gathered on the caller's context, not on Default, and may come from the cache.
        val facts = factsOf(document, fileId, file)
        val fingerprint = withContext(Dispatchers.Default) { readingModeFingerprint(facts, ast, envelope) }
        noteReadingModeOpened(fileId, fingerprint)
    }

    /** Records [fingerprint] for [fileId], stores it as the preview and sends it if due. */
    fun noteReadingModeOpened(fileId: String, fingerprint: LayoutFingerprint) {
        // The preview and ledger use this opaque paper handle, while the in-memory caches use the
        // raw file id.
        val paper = ReadingLayoutIssueReport.opaqueId(fileId)
        // The in-memory fingerprint is cached even before init, so fingerprint(fileId) works
        // without storage.
        byFileId.set(fileId, fingerprint)
        // Without storage there is no preview, ledger or send.
        val kept = storage ?: return
        // The preview is overwritten on every open, whether sharing is on or off.
        kept.setString(LAST_KEY, Last(paper, fingerprint).json())
        sendIfDue(paper, fingerprint, kept)
    }

    /** The latest fingerprint for [fileId], or null if none is cached. */
    fun fingerprint(fileId: String): LayoutFingerprint? = byFileId.get(fileId)

    private suspend fun factsOf(doc: OpenPdfDocument, fileId: String, file: File?): LayoutFingerprint.Facts {
        // A cached entry lasts only while the file id is among the last four set, so a later open
        // may read the document again.
        recent.get(fileId)?.let { return it }
        // Read only on a cache miss; the result is then cached under fileId.
        val fresh = LayoutFingerprintFacts.read(doc, file)
        recent.set(fileId, fresh)
        return fresh
    }

    /** A small map that keeps only the [CAPACITY] most recently set entries. */
    private class Recent<V> {
        /**
         * Insertion order serves as recency order for eviction.
         */
        private val byKey = LinkedHashMap<String, V>()

        /**
         * Lookups do not count as use; only set affects eviction.
         */
        @Synchronized fun get(key: String): V? = byKey[key]

        @Synchronized fun set(key: String, value: V) {
            // Removing the key before putting it moves it to the end of the insertion order. A
            // plain put would keep its old slot and could evict a just-refreshed entry.
            byKey.remove(key)
            byKey[key] = value
            // The first key is the one set longest ago. With CAPACITY 4, a fifth distinct key
            // evicts it. get does not refresh order.
            while (byKey.size > CAPACITY) byKey.remove(byKey.keys.first())
        }

        @Synchronized fun clear() = byKey.clear()

        companion object {
            // For example, setting a, b, c, d and then a again leaves the order b, c, d, a;
            // setting e then evicts b.
            const val CAPACITY = 4
        }
    }

    // -- The replayable preview ---------------------------------------------------------------

    /** The last fingerprint this device opened, one paper, this session or a past one. */
    fun last(): Last? = Last.parse(storage?.string(LAST_KEY))

    /** Its JSON, or null if none is stored. */
    fun previewJson(): String? = last()?.fingerprint?.json()

    /** The reader's sharing switch; off by default. */
    var sharingEnabled: Boolean
        get() = storage?.flag(OPT_IN_KEY) ?: false
        set(value) { storage?.setFlag(OPT_IN_KEY, value) }

    /** Set the switch; turning it on sends the last fingerprint if it is due. */
    fun setSharing(on: Boolean) {
        // The switch is persisted first because sendIfDue reads it back from storage, not from the
        // argument.
        sharingEnabled = on
        // Turning the switch off sends nothing and leaves the ledger as it is.
        if (on) sharingTurnedOn()
    }

    /** Send the stored last fingerprint if it is due. */
    internal fun sharingTurnedOn() {
        // Without storage there is no switch or preview, so nothing happens.
        val kept = storage ?: return
        // With no readable preview there is nothing to send, even if the switch was just turned
        // on.
        val last = last() ?: return
        // Goes through the same gate as a fresh open, so a digest already in the ledger for that
        // paper is not sent again.
        sendIfDue(last.paper, last.fingerprint, kept)
    }

    /**
     * Whether [fingerprint] should be sent: the switch is on and the ledger has not recorded
     * its digest for [paper].
     */
    private fun isDue(
        paper: String, fingerprint: LayoutFingerprint,
        switchOn: Boolean, ledger: LayoutFingerprintLedger,
    ): Boolean = switchOn && ledger.isNew(paper, fingerprint.digest)

    // -- The ledger: digests already sent ------------------------------------------------------

    /**
     * The lock keeps two openers' ledger read-modify-write from dropping a member;
     * [Storage.setString] stays asynchronous, so that hold is a `putString`, not a flush.
     */
    private fun sendIfDue(paper: String, fingerprint: LayoutFingerprint, kept: Storage) = synchronized(this) {
        val owed = ledger()
        // Sends only when the stored switch reads on and the ledger lacks this digest for this
        // paper. The ledger is re-read inside the lock, so a second opener sees the first one's
        // recording.
        if (isDue(paper, fingerprint, kept.flag(OPT_IN_KEY), owed)) {
            // The event goes out before the ledger is written. If this call throws, nothing is
            // recorded, and the same digest stays due on the next open.
            Analytics.layoutFingerprint(fingerprint)
            // Recorded only after the event has been handed to analytics.
            kept.setString(LEDGER_KEY, owed.recording(paper, fingerprint.digest).json())
        }
    }

    /**
     * Reads the ledger text from the current storage; LayoutFingerprintLedger.parse decides what
     * an absent slot yields.
     */
    private fun ledger(): LayoutFingerprintLedger =
        LayoutFingerprintLedger.parse(storage?.string(LEDGER_KEY))

    /** The last opened document's replayable aggregate, behind its paper handle. */
    data class Last(val paper: String, val fingerprint: LayoutFingerprint) {
        // The fingerprint is stored as a nested object, which parse reads back through
        // LayoutFingerprint.fromJson.
        fun json(): String =
            JSONObject().put("paper", paper).put("fingerprint", fingerprint.jsonObject()).toString()

        companion object {
            /** Null for an absent or unreadable slot. */
            fun parse(text: String?): Last? {
                if (text == null) return null
                return try {
                    // A missing paper or fingerprint field throws and falls into the catch, so the
                    // slot reads as null.
                    val parsed = JSONObject(text)
                    // A fingerprint that fromJson rejects makes the whole slot read as absent.
                    LayoutFingerprint.fromJson(parsed.getJSONObject("fingerprint").toString())
                        ?.let { Last(parsed.getString("paper"), it) }
                } catch (_: Throwable) {
                    null
                }
            }
        }
    }

    /** Where the switch, the ledger, and the preview persist — an interface so tests hold their own. */
    interface Storage {
        /**
         * string answers null for an absent key, and setString with a null value clears the key.
         */
        fun string(key: String): String?
        fun setString(key: String, value: String?)
        fun flag(key: String): Boolean
        fun setFlag(key: String, value: Boolean)
    }

    /**
     * Storage over one SharedPreferences file; every write goes through the KTX edit helper.
     */
    private class PrefsStorage(
        private val prefs: SharedPreferences,
    ) : Storage {
        override fun string(key: String): String? = prefs.getString(key, null)
        /**
         * edit defaults to an asynchronous apply, so the write returns before it reaches disk.
         */
        override fun setString(key: String, value: String?) = prefs.edit {
            // A null value removes the key, so a later string call reads null.
            if (value == null) remove(key) else putString(key, value)
        }
        /**
         * An unset flag reads false, which keeps sharing off by default.
         */
        override fun flag(key: String): Boolean = prefs.getBoolean(key, false)
        /**
         * Applied asynchronously, like setString.
         */
        override fun setFlag(key: String, value: Boolean) = prefs.edit { putBoolean(key, value) }
    }

    private const val PREFS = "layout_fingerprint"
    /** The sharing switch. */
    const val OPT_IN_KEY = "reading.layoutFingerprint.optIn"
    /** The replayable preview. */
    const val LAST_KEY = "reading.layoutFingerprint.last"
    /** The digests already sent, per paper. */
    const val LEDGER_KEY = "reading.layoutFingerprint.sent"
}

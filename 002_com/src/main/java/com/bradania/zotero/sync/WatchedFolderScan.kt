package com.bradania.zotero.sync

import com.bradania.zotero.pdf.PdfHeader
import java.io.InputStream
import java.security.MessageDigest

/**
 * Pure decision for one pass over a watched folder's listing: which PDFs are
 * new, which are already known by content, and which legacy keys migrate to
 * content fingerprints.
 *
 * A file whose stat matches a cached hash of known content is skipped without
 * hashing; otherwise it is hashed once and its fingerprint recorded for the
 * stat cache.
 */
object WatchedFolderScan {

    /** One child of the watched folder, as a listing reported it. `handle` is
     *  opaque to the scan. */
    class Entry(
        val name: String,
        val size: Long,
        /** Modification time as the listing reported it. */
        val lastModified: Long,
        /** Whether the listing marked this child as a PDF. */
        val isPdf: Boolean,
        val handle: Any? = null,
    )

    /** What the previous passes recorded. Fingerprints are `"$size|$sha1"`. */
    class State(
        /** Content fingerprints already known. */
        val content: Set<String>,
        /** Legacy `"$name:$size"` keys already known. */
        val legacy: Set<String>,
        /** Stat key to content fingerprint. */
        val statCache: Map<String, String>,
    ) {
        /**
         * Starting point when nothing has been recorded yet.
         */
        companion object {
            val EMPTY = State(emptySet(), emptySet(), emptyMap())
        }
    }

    /**
     * Pairs a listing entry with its content fingerprint; only the name is exposed directly.
     */
    class Found(val entry: Entry, val fingerprint: String) {
        val name: String get() = entry.name
    }

    /**
     * The caller merges these results into the next State; the scan itself never changes its
     * input.
     */
    class Outcome(
        /** New PDFs, sorted by name. */
        val fresh: List<Found>,
        /** Stat keys hashed this pass, mapped to their content fingerprints. */
        val statCacheAdditions: Map<String, String>,
        /** Fingerprints of files that matched a legacy key this pass. */
        val migratedContentFingerprints: List<String>,
        /** Legacy keys those migrations retired. */
        val retiredLegacyKeys: List<String>,
        val skipped: Int,
    )

    /** Key for the stat cache: name, size and modification time. */
    fun statKey(entry: Entry) = "${entry.name}|${entry.size}|${entry.lastModified}"

    /** The older name-and-size key. */
    fun legacyKey(entry: Entry) = "${entry.name}:${entry.size}"

    /**
     * Decide one pass. `sha1` returning null leaves the entry for a later
     * pass. `looksLikePdf` is asked only of entries that are neither known
     * content nor legacy migrations.
     */
    fun scan(
        entries: List<Entry>,
        state: State,
        sha1: (Entry) -> String?,
        looksLikePdf: (Entry) -> Boolean,
    ): Outcome {
        val fresh = mutableListOf<Found>()
        val statAdditions = mutableMapOf<String, String>()
        val migratedContent = mutableListOf<String>()
        val retiredLegacy = mutableListOf<String>()
        var skipped = 0

        for (entry in entries) {
            if (!entry.isPdf) continue
            val statKey = statKey(entry)
            val cached = state.statCache[statKey]
            // A cached fingerprint is trusted only while its content is still known, so a file
            // whose record was dropped is hashed again.
            if (cached != null && cached in state.content) {
                skipped++
                continue
            }
            val legacyKey = legacyKey(entry)
            val migratesLegacy = legacyKey in state.legacy
            // A null hash skips the entry before anything is recorded, so no stat key is cached
            // for it.
            val fingerprint = "${entry.size}|${sha1(entry) ?: continue}"
            // Even files later skipped or rejected as non-PDF get their stat key cached.
            statAdditions[statKey] = fingerprint
            if (migratesLegacy) {
                // Recorded regardless of what [looksLikePdf] would say.
                migratedContent += fingerprint
                // Once retired, the legacy key is replaced by the fingerprint, so later passes
                // match this file by content.
                retiredLegacy += legacyKey
            } else if (fingerprint in state.content) {
                // Same content under a new name, size or time is counted as skipped, not new.
                skipped++
            } else {
                // A file that fails the PDF check is not reported, but its stat key stays cached;
                // it stays out of the known content, so later passes hash it again.
                if (looksLikePdf(entry)) fresh += Found(entry, fingerprint)
            }
        }

        // Listing order is provider order; report new files in a stable order.
        fresh.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })

        return Outcome(fresh, statAdditions, migratedContent, retiredLegacy, skipped)
    }

    /** SHA-1 of a child document streamed in 1 MiB blocks. */
    fun sha1(stream: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-1")
        // A 1 MiB buffer bounds memory whatever the file size.
        val buffer = ByteArray(1 shl 20)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        // Lowercase hex, two characters per byte: 40 characters for SHA-1.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** True when the child opens with the PDF file signature. */
    fun looksLikePdf(stream: InputStream) = PdfHeader.isPdf(stream)
}

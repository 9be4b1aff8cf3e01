package com.bradania.mendeley.sync

import java.io.InputStream
import java.security.MessageDigest

/**
 * Pure decision logic for deciding which watched-folder entries are worth
 * uploading. Each PDF entry goes through these checks, cheapest first:
 *
 *   1. [statKey] — a cheap re-scan optimization, not a correctness check: if a
 *      file's name, size and last-modified time map to a fingerprint already in
 *      [State.content], it is skipped without being read or re-hashed. A
 *      changed last-modified time alone only loses this optimization — the
 *      content is still read and hashed in step 2, so an unchanged file whose
 *      metadata happened to shift isn't re-uploaded.
 *
 *   2. [Found.fingerprint] — the size plus a streaming SHA-1 of the file's
 *      full bytes — is the real identity check: it matches the same content
 *      regardless of what the file has been renamed to. Only files that miss
 *      the step-1 cache ever reach this.
 *
 *   3. [State.legacy] — records from earlier versions keyed by [legacyKey]
 *      (name and size only). A hashed file matching one is not imported again;
 *      its fingerprint is adopted instead. See "Migration" below.
 *
 *   4. [looksLikePdf] — reads the file's first five bytes to check for `%PDF-`,
 *      only for files that have passed every check above and are genuinely new.
 *
 * Reading a file's content is delegated to the [sha1] and [looksLikePdf]
 * callbacks passed to [scan], which receive the [Entry] (and so its
 * [Entry.handle]), so this decision logic uses no Android framework types.
 *
 * Migration: legacy entries are moved directly onto their content fingerprint
 * in the same pass, via [Outcome.migratedContentFingerprints] and
 * [Outcome.retiredLegacyKeys], without ever being re-uploaded.
 */
object WatchedFolderScan {

    /**
     * @param handle opaque provider-specific identifier that the
     *   sha1/looksLikePdf callbacks can use to open the right document.
     */
    class Entry(
        val name: String,
        val size: Long,
        val lastModified: Long,
        val isPdf: Boolean,
        val handle: Any? = null,
    )

    class Found(
        val entry: Entry,
        /** content fingerprint: size + "|" + sha1 — stable across renames. */
        val fingerprint: String,
    ) {
        /**
         * Delegates to the entry, so the sort in scan orders by the file's current name.
         */
        val name: String get() = entry.name
    }

    class State(
        /** fingerprints of files already imported/fetched. */
        val content: Set<String>,
        /** legacy records from earlier versions that recorded only name:size,
         *  not a content fingerprint. */
        val legacy: Set<String>,
        /** name|size|lastModified → fingerprint, to skip unchanged files. */
        val statCache: Map<String, String>,
    ) {
        companion object {
            val EMPTY = State(emptySet(), emptySet(), emptyMap())
        }
    }

    class Outcome(
        val fresh: List<Found>,
        /** new name|size|lastModified → fingerprint records to persist — every
         *  entry hashed this scan, so future scans can take the cheap path. */
        val statCacheAdditions: Map<String, String>,
        /** content fingerprints derived from processed legacy entries, to be
         *  recorded in State.content. */
        val migratedContentFingerprints: List<String>,
        /** legacy keys whose records should be dropped (now migrated to
         *  content fingerprints above). */
        val retiredLegacyKeys: List<String>,
        /** entries left untouched because they were already imported. */
        val skipped: Int,
    )

    fun statKey(entry: Entry) = "${entry.name}|${entry.size}|${entry.lastModified}"
    /**
     * Uses ":" where statKey uses "|", so the two key spaces never collide.
     */
    fun legacyKey(entry: Entry) = "${entry.name}:${entry.size}"

    fun scan(
        entries: List<Entry>,
        state: State,
        sha1: (Entry) -> String?,
        looksLikePdf: (Entry) -> Boolean,
    ): Outcome {
        val fresh = mutableListOf<Found>()
        val additions = mutableMapOf<String, String>()
        val migratedContent = mutableListOf<String>()
        val retiredLegacy = mutableListOf<String>()
        var skipped = 0

        for (entry in entries.filter { it.isPdf }) {
            val stat = statKey(entry)
            // Step 1: instant deduplication of anything that hasn't changed
            // since it was last seen.
            val cachedFingerprint = state.statCache[stat]
            // A cached fingerprint alone is not enough: it must also be in content, so a file
            // hashed but never marked processed is hashed again rather than skipped.
            if (cachedFingerprint != null && cachedFingerprint in state.content) {
                skipped++
                continue
            }
            // Note whether this name/size matches a legacy record before
            // hashing.
            val legacy = legacyKey(entry)
            // The legacy check runs before the content check, so a legacy file whose fingerprint
            // is already in content is still migrated and its legacy key retired instead of just
            // counted as skipped.
            val isLegacyKnown = legacy in state.legacy
            // Step 2: content-based deduplication — the real identity check,
            // robust to renames. This hashes the file's full bytes, so it only
            // runs for files that missed step 1.
            val fingerprint = sha1(entry)?.let { "${entry.size}|$it" } ?: continue
            // Recorded for every hashed entry, including skipped, legacy and non-PDF ones, so a
            // header-rejected file is still hashed again next scan, because its fingerprint never
            // reaches content.
            additions[stat] = fingerprint

            if (isLegacyKnown) {
                // Already imported like any watch-folder file, but predating
                // stat/content-fingerprint records — adopt it onto the
                // fingerprint we just computed so future scans match on it,
                // without re-importing or re-uploading it.
                migratedContent += fingerprint
                retiredLegacy += legacy
                continue
            }
            if (fingerprint in state.content) {
                skipped++
                continue
            }
            // Header check so that a misnamed non-PDF never reaches the queue.
            if (looksLikePdf(entry)) {
                fresh += Found(entry, fingerprint)
            }
        }
        // Deterministic order, independent of the provider's listing order.
        fresh.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        return Outcome(fresh, additions, migratedContent, retiredLegacy, skipped)
    }

    /** Streams the file in 1 MB chunks so large PDFs are never loaded whole
     *  into memory. */
    fun sha1(stream: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-1")
        val buffer = ByteArray(1024 * 1024)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        // Each byte becomes two lowercase hex digits, so the result is always 40 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Checks the "%PDF-" magic header, reading at most five bytes. A short
     *  read yields false. */
    fun looksLikePdf(stream: InputStream): Boolean {
        val header = ByteArray(5)
        var read = 0
        while (read < header.size) {
            // Loops because a single read may return fewer bytes than asked for.
            val n = stream.read(header, read, header.size - read)
            if (n < 0) break
            read += n
        }
        return read == header.size && String(header, Charsets.US_ASCII) == "%PDF-"
    }
}

package com.bradania.mendeley.ink

/**
 * Ink transport backed by Mendeley for one document.
 *
 * Ink is stored as sidecar files attached to the document. Instead of
 * overwriting one file, every push uploads a new generation and the
 * generations together form the history:
 *
 *  - Every fetch lists ALL sidecars and merges their union, so strokes from
 *    every generation are kept.
 *  - Push uploads a NEW file FIRST (so a crash midway leaves old gens
 *    intact), then deletes the older generations beyond [REMOTE_HISTORY_DEPTH].
 *    Delete failures are swallowed — garbage never fails a push whose data
 *    already landed.
 *  - The version token folds ALL sidecar filehashes, not just the newest
 *    file's, so any generation that shows up changes the version.
 */
class MendeleyInkTransport(
    private val client: com.bradania.mendeley.mendeley.MendeleyClient,
    private val documentId: String,
) {
    /**
     * mergedDoc and version are null when the document has no sidecars. files feeds the next push.
     */
    data class Remote(
        val mergedDoc: ByteArray?,
        val version: String?,
        val files: List<com.bradania.mendeley.mendeley.MendeleyClient.RemoteFile>,
        /** Generations on the server that this build could not decode. */
        val unreadableGenerations: Int = 0,
    )

    // List every ink sidecar on the document.
    private suspend fun listSidecars(): List<com.bradania.mendeley.mendeley.MendeleyClient.RemoteFile> {
        val all = client.files(documentId)
        val found = all.filter { isSidecar(it.fileName, documentId) }
            .sortedBy { generation(it.fileName, documentId) }
        if (com.bradania.mendeley.BuildConfig.DEBUG) {
            android.util.Log.d(
                "BradaniaInk",
                "list doc=$documentId files=${all.size} sidecars=${found.size} " +
                    "${all.joinToString { "'${it.fileName}'" }}",
            )
        }
        return found
    }

    // Stable per-file identity for version hashing: prefer the content filehash so the
    // version changes iff the stored content changes (fall back to file id).
    private fun hashesOf(files: List<com.bradania.mendeley.mendeley.MendeleyClient.RemoteFile>) =
        files.map { it.filehash ?: it.id }

    suspend fun fetch(): Remote {
        val files = listSidecars()
        // No sidecars gives a null document and a null version, not an empty merge.
        if (files.isEmpty()) return Remote(null, null, emptyList())
        if (com.bradania.mendeley.BuildConfig.DEBUG)
            android.util.Log.d("BradaniaInk", "fetch: merging ${files.size} generations")
        // The version is taken before downloading, so a generation that fails to decode still
        // counts toward it.
        val version = combinedVersion(hashesOf(files))
        var merged: ByteArray? = null
        var unreadable = 0
        for (f in files) {
            val tmp = java.io.File.createTempFile("ink", ".json")
            try {
                client.downloadFile(f.id, tmp)
                val decoded = com.bradania.mendeley.core.BradaniaCore.inkLoad(tmp.readBytes())
                    ?: run { unreadable++; null }
                    ?: continue // tolerate one corrupt generation; others still carry the data
                merged = if (merged == null) decoded
                    else com.bradania.mendeley.core.BradaniaCore.mergeInk(merged, decoded)
            } finally {
                tmp.delete()
            }
        }
        return Remote(merged, version, files, unreadable)
    }

    suspend fun push(doc: ByteArray, existing: List<com.bradania.mendeley.mendeley.MendeleyClient.RemoteFile>): String {
        val name = filenamePrefix(documentId) + "." + com.bradania.mendeley.core.BradaniaCore.ulid() + FILENAME_SUFFIX
        // Uploading comes before any delete, so a failure here leaves the existing generations
        // untouched.
        val uploaded = client.uploadFile(documentId, name, "application/json", doc)
        // Rollback history: `existing` is oldest->newest; keep the newest
        // REMOTE_HISTORY_DEPTH incl. the generation we just wrote (the newest
        // listed one plus our own), delete the rest server-side.
        val keep = existing.takeLast(REMOTE_HISTORY_DEPTH - 1)
        // With a depth of 2 this deletes every listed file but the newest: for example 3 existing
        // leaves 1 old plus the new upload, 2 generations in all.
        for (old in existing.dropLast(REMOTE_HISTORY_DEPTH - 1)) {
            // The fresh upload is never deleted, even if it already appears in the listing passed
            // in.
            if (old.id == uploaded.id) continue
            runCatching { client.deleteFile(old.id) } // best-effort: a delete miss must not fail a durable push
        }
        // Hash our generation with the served hash when there is one, else with our own content hash.
        val ourHash = uploaded.filehash ?: sha1Hex(doc)
        // Built from the kept list plus our hash without listing again. It matches what fetch
        // would compute over the same files only when the server keeps that hash for our upload.
        return combinedVersion(hashesOf(keep) + listOf(ourHash))
    }

    companion object {
        // Newest sidecar generations kept as latest-plus-rollback-history.
        const val REMOTE_HISTORY_DEPTH = 2

        const val FILENAME_SUFFIX = ".bradania-ink.json"

        fun filenamePrefix(documentId: String): String = "Bradania handwriting (do not delete) $documentId"

        // Matching is alphanumeric-only, so punctuation and spacing changes in the
        // stored name don't hide a sidecar.
        private fun alnum(s: String) = s.filter { it.isLetterOrDigit() }

        fun isSidecar(name: String?, documentId: String): Boolean {
            if (name == null) return false
            val fn = alnum(name)
            // The prefix contains the document id, so sidecars of other documents never match.
            return fn.startsWith(alnum(filenamePrefix(documentId))) && fn.endsWith(alnum(FILENAME_SUFFIX))
        }

        // The generation id between prefix and suffix, used to order sidecars.
        // Empty for null or non-sidecar names.
        fun generation(name: String?, documentId: String): String {
            if (name == null) return ""
            val fn = alnum(name)
            val p = alnum(filenamePrefix(documentId))
            val s = alnum(FILENAME_SUFFIX)
            // Names that are not sidecars give "", which sorts before every real generation.
            return if (fn.startsWith(p) && fn.endsWith(s)) fn.substring(p.length, fn.length - s.length) else ""
        }

        /**
         * Each byte becomes two lowercase hex digits, giving 40 characters.
         */
        fun sha1Hex(data: ByteArray): String =
            java.security.MessageDigest.getInstance("SHA-1").digest(data)
                .joinToString("") { "%02x".format(it) }

        // Version token over ALL sidecar filehashes: a single hash is used as is;
        // several fold in order-independently.
        fun combinedVersion(hashes: List<String>): String =
            if (hashes.size == 1) hashes[0]
            else sha1Hex(hashes.sorted().joinToString("|").toByteArray())
    }
}

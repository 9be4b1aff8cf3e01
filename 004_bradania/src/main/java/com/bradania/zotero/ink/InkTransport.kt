package com.bradania.zotero.ink

/**
 * Moves ink sidecar bytes to and from one remote container.
 */
interface InkTransport {

    /** One external file under the container. */
    data class RemoteFile(
        val id: String,
        val fileName: String?,
        val filehash: String?,
        /** Zotero item version; 0 when unknown. */
        val version: Int = 0,
    )

    /**
     * Current remote state: the merged document, the version token and the
     * external files.
     */
    data class Remote(
        val mergedDoc: ByteArray?,
        /** Optimistic-concurrency token for [push]. */
        val version: String?,
        val files: List<RemoteFile>,
    )

    /**
     * Returns the current remote state, or null when there is none. Its version token is what a
     * later push is guarded by, so refetch after a conflict rather than reusing a stale result.
     */
    suspend fun fetch(): Remote?

    /**
     * Updates the merged document, guarded by [existing]'s version — a newer
     * remote version throws [InkTransportConflict] carrying the fresh
     * [Remote]. Returns the new version token.
     */
    suspend fun push(doc: ByteArray, existing: Remote): String?
}

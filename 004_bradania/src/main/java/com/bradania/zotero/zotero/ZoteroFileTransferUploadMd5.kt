package com.bradania.zotero.zotero

/** Computes the payload's md5 for an upload. */
internal class ZoteroFileTransferUploadMd5(private val payload: ZoteroFileTransfer.Payload) {
    /**
     * Suspends because the hash is computed over the full payload.
     */
    suspend operator fun invoke(): String = payload.md5()
}

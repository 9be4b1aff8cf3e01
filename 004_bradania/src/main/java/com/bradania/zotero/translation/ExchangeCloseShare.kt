package com.bradania.zotero.translation

// Uploads the combined share bundle together with the share's items.
private class ExchangeCloseShare(
    private val road: TranslationShareSync.Transport,
    private val combined: ByteArray,
    private val share: ZoteroTranslationTransport.RemoteShare,
) : suspend () -> Unit {
    /**
     * Sends the bundle and the item list in one push, so the share arrives with its items.
     */
    override suspend fun invoke() {
        road.pushShare(
            combined,
            share.items,
        )
    }
}

package com.bradania.desktop.session

import com.bradania.zotero.zotero.ZoteroOAuth

/**
 * Resolves what an API key grants, through [ZoteroOAuth.keyInfo].
 *
 * @return the key's identity and its access flags.
 */
internal class KeyInfoLookup : suspend (String) -> ZoteroOAuth.KeyInfo {
    /**
     * Each call is a fresh lookup; nothing is cached, so a revoked key shows up on the next call.
     */
    override suspend fun invoke(key: String) = ZoteroOAuth.keyInfo(key)
}

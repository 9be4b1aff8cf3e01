/*
 * Returns the content SHA-1 already stored on a paper identity, unchanged.
 */
package com.bradania.zotero.translation

private class ExchangeContentSha1 : suspend (TranslationShareSync.PaperIdentity) -> String {
    override suspend fun invoke(identity: TranslationShareSync.PaperIdentity): String = identity.contentSha1
}

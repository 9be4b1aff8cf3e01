package com.bradania.desktop.reading

import com.bradania.desktop.translation.TranslationShareConsent
import com.bradania.desktop.translation.ZoteroShareClients
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.translation.TranslationShareSync
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.zotero.AccountStore

/**
 * The share-side wiring: the paper's share identity and the
 * [com.bradania.zotero.translation.TranslationShareSync.Exchange] with its consent reads. Every
 * member reads the live sources by default; [signedIn] and [exchange] are settable.
 */
object ReadingTranslationShare {
    /** Settable signed-in truth: an active account with stored tokens. */
    var signedIn: () -> Boolean = { AccountStore.activeId?.let { AccountStore.tokens(it) } != null }

    /**
     * The paper this open document offers into the shared pool, or null: only a library item of a
     * personal library shares, and only with a known content SHA1, a target language and a
     * signed-in account.
     */
    fun identity(paper: OpenPaper, contentSha1: String?): TranslationShareSync.PaperIdentity? {
        // Both ids are trimmed, so whitespace-only ids count as empty and do not share.
        val key = paper.documentId.trim()
        val collection = paper.fileId.trim()
        if (key.isEmpty() || collection.isEmpty()) return null
        // A file id containing ':' does not share, nor does a local or companion paper.
        if (paper.isLocal || paper.isCompanion || ':' in collection) return null
        // Group libraries do not offer.
        if (!paper.groupId.isNullOrBlank()) return null
        // An empty hash is treated like a missing one, so no paper offers without a content hash.
        val sha1 = contentSha1?.takeIf { it.isNotEmpty() } ?: return null

        // Without a target language there is nothing to submit.
        if (TranslationTarget.translating == null) return null
        // Checked last because signedIn() may read stored tokens; the cheaper checks come first.
        if (!signedIn()) return null
        // The document id is sent beside the file id only when the two differ.
        val item = key.takeIf { it != collection }
        // For example, document "A1" with file "A1" sends item null; document "A1" with file "B2"
        // sends item "A1".
        return TranslationShareSync.PaperIdentity(collection, item, sha1)
    }

    /**
     * One client set for the object's lifetime; each account's client comes from clients.of on
     * every transport request.
     */
    private val clients = ZoteroShareClients()

    /** The share exchange; its consent and state lambdas read the live sources on each call. */
    var exchange: TranslationShareSync.Exchange =
        TranslationShareSync.Exchange(
            ::transportFor,
            { TranslationShareConsent.allowsWrites },
            false,
            writesPaused = { TranslationShareConsent.resting() },
            storageFull = { TranslationShareConsent.noteStorageFull() },
            saved = { TranslationShareConsent.noteSaved() },
        )

    /** The active account's Zotero transport for the paper, or null when no account is active. */
    private fun transportFor(
        identity: TranslationShareSync.PaperIdentity,
        language: String,
    ): TranslationShareSync.Transport? {
        // Read per call, so switching accounts changes the transport without rebuilding the
        // exchange.
        val account = AccountStore.activeId ?: return null

        // The transport is built for one paper and one language; a language change needs a fresh
        // transport.
        return TranslationShareSync.Transport.zotero(clients.of(account), identity, language)
    }

}

package com.bradania.desktop.reading

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.translation.TranslationPrefs
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.translation.TranslationShareSync
import com.bradania.mendeley.translation.TranslationTarget

/**
 * Gates and transport for sharing a paper's translation through the signed-in Mendeley account.
 */
object ReadingTranslationShare {

    /** Whether a Mendeley account is signed in with tokens. */
    var signedIn: () -> Boolean = {
        AccountStore.activeId?.let { AccountStore.tokens(it) } != null
    }

    /**
     * The shared identity for this paper's translation, or null when it must stay local.
     *
     * Only library papers outside a group qualify, and only with a content hash, a translation
     * target and a signed-in account.
     */
    fun identity(paper: OpenPaper, contentSha1: String?): TranslationShareSync.PaperIdentity? {
        // A blank or padded id counts as no id, so only a trimmed non-empty library id is shared.
        val id = paper.documentId.trim()
        // Ids with these prefixes name papers that never came from the account library, so there
        // is nothing remote to share under.
        if (id.isEmpty() || id.startsWith("local:") || id.startsWith("companion:")) return null
        // Group papers are not shared.
        if (!paper.groupId.isNullOrBlank()) return null
        // The hash ties a shared translation to the exact file content, so an unhashed paper
        // cannot be matched.
        if (contentSha1.isNullOrEmpty()) return null
        // Checked before sign-in so a paper with no target language stays local without touching
        // account state.
        if (TranslationTarget.translating == null) return null
        if (!signedIn()) return null
        return TranslationShareSync.PaperIdentity(id, contentSha1)
    }

    /** The transport, bound to the account active when it is asked for, or null with none. */
    var exchange: TranslationShareSync.Exchange = TranslationShareSync.Exchange(
        { documentId, language ->
            AccountStore.activeId?.let {
                // The active account is read on each call, so switching accounts redirects later
                // exchanges without rebuilding this object.
                TranslationShareSync.Transport.mendeley(
                    MendeleyClient(DesktopPlatform.context, it),
                    documentId,
                    language,
                )
            }
        },
        { TranslationPrefs.sharesToLibrary },
        false,
    )
}

package com.bradania.desktop.cite

import android.content.Context

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.cite.styles.CitationFormatSource
import com.bradania.mendeley.cite.styles.MendeleyCitationSource
import com.bradania.mendeley.mendeley.AccountStore

import java.io.File

/**
 * Builds the citation style source for the whole app.
 *
 * The active Mendeley account is asked only when the entitlements are
 * unlocked and an account is signed in; cached bibliographies are always
 * offered.
 */
object CitationSources {
    fun current(timeoutMillis: Long, context: Context = DesktopPlatform.context): CitationFormatSource {
        // The account is asked only when both conditions hold; otherwise lookup is null and only
        // the disk cache is used.
        val connected = BillingStore.entitlements.isUnlocked && AccountStore.activeId != null
        return MendeleyCitationSource(
            fetch = if (connected) { id -> PaperBibliography.refresh(paper(id)) } else null,
            timeoutMillis = timeoutMillis,
            kept = { id: String -> PaperBibliography.cached(paper(id)) },
        )
    }

    /**
     * A placeholder paper that carries only [id]; every other field is left
     * empty or at its default.
     */
    internal fun paper(id: String) = OpenPaper(
        documentId = id,
        title = "",
        file = File(""),
        fileId = "",
        null,
        null,
    )
}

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
 * Picks the citation formatter.
 */
object CitationSources {

    /**
     * @param timeoutMillis how long a lookup may take.
     */
    fun current(timeoutMillis: Long, context: Context = DesktopPlatform.context): CitationFormatSource {
        // Only ask the service when unlocked and signed in to an account.
        val enabled = BillingStore.entitlements.isUnlocked && AccountStore.activeId != null
        // Without an entitlement or account, fetch is null and only cached bibliographies are
        // used.
        return MendeleyCitationSource(
            fetch = if (enabled) { id -> PaperBibliography.refresh(paper(id)) } else null,
            timeoutMillis = timeoutMillis,
        ) { id -> PaperBibliography.cached(paper(id)) }
    }

    /**
     * A stand-in paper carrying only the id; everything else is blank or left at its default.
     */
    private fun paper(id: String) =
        OpenPaper(id, "", File(""), "", null, null)
}

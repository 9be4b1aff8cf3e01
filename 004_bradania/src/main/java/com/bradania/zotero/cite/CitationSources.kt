/*
 * Each call builds a new ZoteroCitationSource from the active account's local directory and an
 * optional remote. The remote is attached only when billing is unlocked, and its construction may
 * fail without error. Messages from the source go to the diagnostic log under the "citation" tag.
 */
package com.bradania.zotero.cite

import android.content.Context
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.cite.styles.CitationFormatSource
import com.bradania.zotero.cite.styles.ZoteroCitationRemote
import com.bradania.zotero.cite.styles.ZoteroCitationSource
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.AccountStore
import java.io.File
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Builds the citation source from the active account's local directory and, when unlocked, the
 * Zotero remote; problems are recorded in the diagnostic log.
 */
internal object CitationSources {
    fun current(context: Context, timeoutMillis: Long): CitationFormatSource {
        val active = AccountStore.activeId
        // With no active account, both the cache directory and the remote are null, so the source
        // is built with neither.
        val cache: File? = active?.let { AccountStore.accountDir(context.applicationContext, it) }
        val remote =
            active?.let { id ->
                if (BillingStore.entitlements.isUnlocked) {
                    // If the client or remote constructor throws, the result is null instead of an
                    // exception, and the source runs from the local cache only.
                    runCatching { ZoteroCitationRemote(ZoteroClient(context.applicationContext, id)) }.getOrNull()
                } else {
                    null
                }
            }
        return ZoteroCitationSource(remote, cache, timeoutMillis) { DiagnosticLog.record("citation", it) }
    }
}

package com.bradania.zotero.library

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.core.content.edit
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.ZoteroClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Decides when the library list invites the user to set up WebDAV, based on
 * [ZoteroClient.RemoteDocument.looksLikeWebDav] and [ZoteroClient.RemoteDocument.mayBeOnWebDav].
 */
object WebDavLibraryNotice {
    /**
     * What the caseload looks like: attachments that seem to be on WebDAV only, out of
     * the stored files.
     */
    data class Facts(val onWebDavOnly: Int = 0, val storedFiles: Int = 0)

    fun facts(documents: List<ZoteroClient.RemoteDocument>, myLibrary: Boolean): Facts {
        // Only the user's own library is counted.
        if (!myLibrary) return Facts()
        var stored = 0
        var webDav = 0
        for (doc in documents) {
            // Documents that cannot be on WebDAV count neither as stored nor as WebDAV-only, so
            // onWebDavOnly never exceeds storedFiles.
            if (!doc.mayBeOnWebDav) continue
            stored++
            if (doc.looksLikeWebDav) webDav++
        }
        return Facts(onWebDavOnly = webDav, storedFiles = stored)
    }

    /**
     * True once at least three attachments, or at least half of the stored files, are on
     * WebDAV only.
     */
    fun applies(facts: Facts): Boolean = facts.onWebDavOnly > 0 && (
        facts.onWebDavOnly >= 3 ||
            facts.onWebDavOnly * 2 >= facts.storedFiles
    )

    /**
     * True only when the notice should be visible: there is an account, WebDAV isn't ready,
     * the notice wasn't dismissed and [applies] holds.
     */
    fun shows(facts: Facts, accountId: String?, webDavReady: Boolean, dismissed: Boolean): Boolean =
        accountId != null && !webDavReady && !dismissed && applies(facts)

    /** Whether a row marks its attachment as being on WebDAV. */
    fun rowSaysOnWebDav(doc: ZoteroClient.RemoteDocument, cached: Boolean, webDavReady: Boolean): Boolean =
        !cached && !webDavReady && doc.looksLikeWebDav

    /** Persists the notice's dismissal per account. */
    interface Store {
        fun isDismissed(accountId: String): Boolean
        fun dismiss(accountId: String)
    }

    const val PREFS = "library_notices"
    /**
     * One key per account, so dismissing for one account leaves the others unaffected.
     */
    fun dismissedKey(accountId: String) = "library.webdavNotice.dismissed.$accountId"
    fun store(context: Context): Store =
        PrefsStore(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE))

    class PrefsStore(private val prefs: SharedPreferences) : Store {
        override fun isDismissed(accountId: String) = prefs.getBoolean(dismissedKey(accountId), false)
        override fun dismiss(accountId: String) = prefs.edit { putBoolean(dismissedKey(accountId), true) }
    }

    /** Memoises [facts] for the last (catalogue, library) pair; the catalogue is compared
     *  by identity. */
    class FactsMemo<K : Any> {
        private val memo = java.util.concurrent.atomic.AtomicReference<Triple<K, String?, Facts>?>(null)
        fun of(catalog: K, groupId: String?, documents: List<ZoteroClient.RemoteDocument>): Facts {
            // A different list instance with equal content still misses and recomputes; a null
            // groupId means the user's own library.
            memo.get()?.let { (c, g, facts) -> if (c === catalog && g == groupId) return facts }
            return facts(documents, myLibrary = groupId == null).also { memo.set(Triple(catalog, groupId, it)) }
        }
    }

    /**
     * Notice state for one account on one screen: whether WebDAV is set up and whether the
     * notice was dismissed.
     */
    class Here internal constructor(
        private val accountId: String,
        private val scope: CoroutineScope,
        private val store: Store,
        private val isSetUp: () -> Boolean,
        // Changes whenever WebDAV setup changes; [watch] re-reads [isSetUp] on each change.
        private val revision: () -> Int,
    ) {
        constructor(context: Context, accountId: String, scope: CoroutineScope) : this(
            accountId, scope, store(context),
            { WebDavAccounts.state(context, accountId).isSetUp },
            { WebDavAccounts.setupRevision },
        )

        var ready by mutableStateOf(false)
            private set

        fun watch() {
            scope.launch {
                // snapshotFlow emits the current revision first, so ready is computed once on
                // start, then again on each distinct change.
                snapshotFlow { revision() }.collect {
                    // Only writes when the value changed.
                    val now = withContext(Dispatchers.IO) { isSetUp() }
                    // Skipping equal values avoids a needless state write and the recomposition it
                    // would trigger.
                    if (now != ready) ready = now
                }
            }
        }

        /**
         * Read once when this object is built; dismissals stored elsewhere afterwards are not seen
         * here.
         */
        var dismissed by mutableStateOf(store.isDismissed(accountId))
            private set

        fun dismiss() {
            // The store is written before the state, so the dismissal persists even if this object
            // is discarded right after.
            store.dismiss(accountId)
            dismissed = true
        }
    }

    private val announced = HashSet<String>()

    /** Reports the notice as shown, once per account per process. */
    fun noteShown(accountId: String) {
        // add returns true only for an account not yet in the set, so repeated calls stay silent
        // until forgetShown.
        if (synchronized(announced) { announced.add(accountId) })
            Analytics.webDavHinted(tapped = false, banner = true)
    }

    fun tapped() = Analytics.webDavHinted(tapped = true, banner = true)

    /**
     * After clearing, the next noteShown for any account reports again.
     */
    internal fun forgetShown() = synchronized(announced) { announced.clear() }
}

package com.bradania.desktop.library

import android.content.SharedPreferences
import android.util.Log
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.library.CatalogSyncPlan
import com.bradania.mendeley.library.CatalogSyncTrigger
import com.bradania.mendeley.library.CrossPaperScope
import com.bradania.mendeley.library.ForegroundCatalogCheck
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.themes.ThemeMendeleyOrganize
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class DesktopLibrary(
    private val scope: CoroutineScope,
    private val folderMembersSource: (suspend (String) -> Set<String>)?,
    val client: MendeleyClient,
    private val prefs: SharedPreferences,
    private val localState: LocalStateReader,
) {
    private var syncJob: Job? = null

    suspend fun readScopeMembers(collectionId: String) {
        if (folderMembersSource == null && !client.isSignedIn) return
        // Captured before any fetch so each result can be checked against the scope still in
        // force.
        val key = scopeKey
        val known = folders.mapTo(HashSet()) { it.id }
        var changed = false
        for (id in CrossPaperScope.subtree(collectionId, folders)) {
            // Subtree ids not among the current folders are skipped rather than fetched.
            if (id !in known) continue
            val fetched = try {
                // A folder whose read fails keeps its stored members and the loop moves on to the
                // next folder; only cancellation stops the read.
                folderMembersSource?.invoke(id) ?: client.folderDocumentIds(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("BradaniaLibrary", "collection members for a scope: ${e.javaClass.kotlin.simpleName}")
                continue
            }
            // The scope changed mid-read: the rest of this read no longer applies.
            if (key != scopeKey) return
            // Stored members are rewritten only when the set differs, so an unchanged folder does
            // not bump the counter.
            if (fetched != loadFolderMembers(id)) {
                prefs.edit().putString(membersKey(id), JSONArray(fetched.toList()).toString()).apply()
                changed = true
            }
        }
        // Bumped once per read that changed anything, however many folders changed.
        if (changed) scopeMembersRead++
    }

    private var seeded = false
    private var reportedQuery: String? = null

    private var lastFocusCheckAtMillis: Long? = null
    fun selectView(next: SmartView) {
        view = next
        prefs.edit().putString("view", next.name).apply()
        // Smart views other than ALL clear the open folder.
        if (next != SmartView.ALL && folderId != null) selectFolder(null)
        if (next == SmartView.UNSORTED) walkCollections()
    }
    fun toggleTag(tag: String) {
        if (tag !in selectedTags) {
            Analytics.featureUsed(Analytics.Feature.TAG_FILTER, surface = Analytics.Surface.LIBRARY)
        }
        // Toggles membership: a second call with the same tag removes it.
        selectedTags = if (tag in selectedTags) selectedTags - tag else selectedTags + tag
    }

    fun noteQuerySettled() {
        val settled = query.trim()
        // A blank query, or one identical to the last reported, is not reported again.
        if (settled.isEmpty() || settled == reportedQuery) return
        reportedQuery = settled
        Analytics.searchLibraryField(
            wordCount = Analytics.wordCount(settled),
            resultCount = visible().size,
            field = Analytics.searchField(settled),
        )
    }
    fun clearTags() {
        selectedTags = emptySet()
    }

    // Ranking the tags walks the whole catalog: memoised per (catalog, locale), with
    // the catalog's identity deciding whether the memo still holds.
    private val tagsMemo = AtomicReference<Triple<CatalogIndex, Locale, List<TagCount>>?>(null)

    fun tagCounts(): List<TagCount> {
        val catalog = catalog
        val locale = Locale.getDefault()
        tagsMemo.get()?.let { (memoIndex, memoLocale, ranked) ->
            if (memoIndex === catalog && memoLocale == locale) return ranked
        }
        return LibraryTags.ranked(catalog.tagFrequencies, locale).also {
            tagsMemo.set(Triple(catalog, locale, it))
        }
    }

    /** Returning to a scope shows the last folder opened in it. */
    internal fun restoreFolder() {
        // An open folder is never replaced by the saved one.
        if (folderId != null) return
        val saved = prefs.getString(folderKey(scopeKey), null) ?: return
        // A saved folder that no longer exists is ignored and nothing is selected.
        if (folders.any { it.id == saved }) selectFolder(saved)
    }

    /**
     * Reads the rows' local state for the current catalog on the IO dispatcher and
     * publishes it only when it changed. Skipped once seeded.
     */
    suspend fun refreshLocalState() {
        if (seeded) return
        // Captured before switching dispatchers so the rows are checked against the catalog this
        // read started from.
        val listed = catalog
        val next = withContext(Dispatchers.IO) { localState.read { id -> listed.contains(id) } }
        // Published only on change, so an identical read leaves the current state object in place.
        if (next != rowStates) rowStates = next
    }

    /**
     * Starts one catalog sync pass. A pass already running is not duplicated, and a
     * launch pass is skipped for a free account that already has documents.
     */
    fun refresh(launch: Boolean = false, forceFull: Boolean = false) {
        // The running job is the only guard: a second call while it is active does nothing.
        if (syncJob?.isActive == true) return
        val unlocked = BillingStore.entitlements.isUnlocked
        // A launch pass for a free account is skipped only when documents already exist; an empty
        // catalog still gets its first pass.
        if (launch && !unlocked && documents.isNotEmpty()) return
        val plan = CatalogSyncPlan.make(
            documents.isNotEmpty(),
            null,
            emptyList(),
            lastSyncedIso,
            unlocked,
            forceFull,
            CatalogSyncTrigger.USER,
            System.currentTimeMillis(),
        )
        // The job is stored so later calls see it as active until the pass finishes.
        syncJob = scope.launch { sync(plan, launch) }
    }

    /**
     * The window regained focus: runs a sync pass if one is due, but not while a sync
     * is running, with an empty catalog or when signed out.
     */
    fun syncOnFocus() {
        if (syncJob?.isActive == true) return
        if (documents.isEmpty() || !client.isSignedIn) return
        val now = System.currentTimeMillis()
        if (!ForegroundCatalogCheck.isDue(lastSyncedIso, lastFocusCheckAtMillis, now)) return
        // Stamped only before a real pass: a focus inside the cadence window
        // is dropped silently and must not push the next pass forward.
        lastFocusCheckAtMillis = now
        refresh(launch = true)
    }

    /**
     * Reads a library write of ours back after it lands: a sync pass unless one is
     * already running, then a retry of the open folder.
     */
    fun refreshAfterAppWrite() {
        if (documents.isEmpty() || !client.isSignedIn || seeded) return
        // Unlike a plain refresh, the open folder is retried even when a pass is already running.
        if (syncJob?.isActive != true) refresh(launch = true)
        retryFolder()
    }

    /** Follows the app's own library writes, reading each one back. */
    suspend fun followAppWrites() = ThemeMendeleyOrganize.followLibraryWrites { refreshAfterAppWrite() }
}

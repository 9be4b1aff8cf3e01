package com.bradania.desktop.library

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.library.LibraryCatalogStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class DesktopLibrary(
    private val context: Context,
    private val scope: CoroutineScope,
    private val folderMembersSource: (suspend (String) -> Set<String>)? = null,
) {
    /**
     * Never null, unlike AccountStore.activeId passed to the client below, so the store and prefs
     * always have a key even with no signed-in account.
     */
    val profileId: String = AccountStore.activeIdOrAnonymous

    private val client = MendeleyClient(context, AccountStore.activeId)
    private val store = LibraryCatalogStore(context, profileId)
    /**
     * The prefs file name includes profileId, so each account keeps its own saved sort, view,
     * group and recent list.
     */
    private val prefs = context.getSharedPreferences(
        AccountStore.prefsName("desktop_library", profileId),
        Context.MODE_PRIVATE,
    )

    /**
     * Must stay declared before group, whose initializer reads groups to check that the saved id
     * still exists; moving it below would read an uninitialized property.
     */
    var groups by mutableStateOf(loadGroups())
        private set

    /** The last selected group, restored only while it is still among [groups]. */
    var group by mutableStateOf(prefs.getString(KEY_GROUP, null)?.let { id -> groups.firstOrNull { it.id == id } })
        private set

    /**
     * Starts empty, so documents is an empty list until a catalog is assigned.
     */
    private var catalog by mutableStateOf(CatalogIndex.EMPTY)

    /** Every document in the catalog, regardless of what passes the list query. */
    val documents: List<MendeleyClient.RemoteDocument> get() = catalog.documents

    /** Folders in the current scope. */
    var folders by mutableStateOf<List<MendeleyClient.RemoteFolder>>(emptyList())
        private set

    var folderId by mutableStateOf<String?>(null)
        private set

    /** Document ids contained in the selected folder, or null for the whole scope. */
    var folderMembers by mutableStateOf<Set<String>?>(null)
        private set

    var folderLoad by mutableStateOf<FolderLoad?>(null)
        private set

    /** Immediate search input. Filtering is debounced. */
    var query by mutableStateOf("")

    /**
     * A missing or unrecognised stored name falls back to RECENTLY_ADDED instead of throwing
     * during construction.
     */
    private var sortState by mutableStateOf(
        prefs.getString(KEY_SORT, null)?.let { runCatching { Sort.valueOf(it) }.getOrNull() }
            ?: Sort.RECENTLY_ADDED,
    )
    var sort: Sort
        get() = sortState
        set(value) {
            sortState = value
            prefs.edit().putString(KEY_SORT, value.name).apply()
        }
    /**
     * Same fallback as sort: an unknown stored name yields SmartView.ALL.
     */
    var view by mutableStateOf(
        prefs.getString(KEY_VIEW, null)?.let { runCatching { SmartView.valueOf(it) }.getOrNull() }
            ?: SmartView.ALL,
    )
        private set

    /** Active tag filter. */
    var selectedTags by mutableStateOf<Set<String>>(emptySet())
        private set

    var status by mutableStateOf<Status>(Status.Idle)
        private set

    var loaded by mutableStateOf(false)
        private set

    var notice by mutableStateOf<String?>(null)

    var trashedDocuments by mutableStateOf<List<MendeleyClient.RemoteDocument>>(emptyList())
        private set

    var filedIds by mutableStateOf<Set<String>?>(null)
        private set

    var filedLoading by mutableStateOf(false)
        private set

    var lastSyncedIso by mutableStateOf<String?>(null)
        private set

    var recentIds by mutableStateOf(loadRecent())
        private set

    var rowStates by mutableStateOf<Map<String, RowState>>(emptyMap())
        private set

    /**
     * Reads client.cachedFilesDir, so it must stay declared after client.
     */
    private val localState = LocalStateReader(context, profileId, client.cachedFilesDir)

    /** Cached results, each kept together with the inputs it was computed from. */
    private val memo = AtomicReference<Listing?>(null)
    private val countsMemo = AtomicReference<Triple<CatalogIndex, Map<String, RowState>, Map<SmartView, Int>>?>(null)
    private val tagsMemo = AtomicReference<Triple<CatalogIndex, Locale, List<TagCount>>?>(null)

    var listing by mutableStateOf<Listing?>(null)
        private set

    private var syncJob: Job? = null
    private var folderJob: Job? = null

    private var seeded = false
    private var trashIndex: Pair<List<MendeleyClient.RemoteDocument>, CatalogIndex>? = null
    private var duplicatesFor: Pair<CatalogIndex, Set<String>>? = null
    /**
     * Computed once at construction; it stays fixed for the lifetime of this instance.
     */
    private var addedCutoff: String = LibraryViews.recentlyAddedCutoff()

    private var scopeMembersRead by mutableStateOf(0)

    private var reportedQuery: String? = null
    private var lastFocusCheckAtMillis: Long? = null
    private var onListWorkedOut: (() -> Unit)? = null

    /**
     * Constants are saved by name under KEY_SORT, so renaming one makes a stored choice fail
     * valueOf and fall back to RECENTLY_ADDED.
     */
    enum class Sort {
        RECENTLY_ADDED,
        RECENTLY_MODIFIED,
        TITLE,
        YEAR,
    }

    companion object {
        private const val TAG = "BradaniaLibrary"
        private const val KEY_SORT = "sort"
        private const val KEY_GROUP = "group_id"
        private const val KEY_GROUPS = "groups"
        private const val KEY_VIEW = "view"
        private const val KEY_RECENT = "recent_document_ids"
        private const val RECENT_LIMIT = 20
        private const val SEARCH_DEBOUNCE_MAX_MILLIS = 120L
    }
}

package com.bradania.zotero.zotero

import android.content.Context
import android.content.SharedPreferences
import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.pdf.ocr.OcrStore
import com.bradania.mendeley.similar.SimilarPassages
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.singletonStateOf
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Signed-in Zotero accounts, kept as a list ordered by most recent use, plus the active account id.
 * Each account stores an encrypted Zotero Web API key.
 *
 * Each account owns its cached library files via a per-account files directory
 * (`accounts/<userId>/files/`), so signing out with "remove downloaded data" deletes exactly that
 * account's directory. Per-account state lives in derived preference files named
 * `<base>.<userId>` (see [prefsName]).
 */
object AccountStore {

    /**
     * This is the id reported by activeIdOrAnonymous when no account is active.
     */
    const val ANONYMOUS = "anonymous"

    const val NOTES_KEYS = "notes_keys"

    /** Account list, active id and account-scoped keys (`apiKey.<userId>` / `username.<userId>`). */
    private const val PREFS = "zotero_auth"
    /**
     * This holds the account list as a JSON array of objects with id, displayName, addedAt and
     * lastUsedAt.
     */
    private const val KEY_ACCOUNTS = "accounts"
    private const val KEY_ACTIVE = "activeAccountId"

    /**
     * Base names for preferences that hold per-account library/reading state. Each is stored under
     * a user-id-suffixed name (see [prefsName]) and deleted with the account's data. Keep this list
     * in sync with every per-account `getSharedPreferences` in the data layer.
     */
    val PER_ACCOUNT_PREFS = listOf(
        "sync_catalog",
        "reading_state",
        "open_documents",
        "ink_sync_state",
        "pending_add",
        "reading_position_versions",
        // Per-account notes keys (see notesKeys).
        NOTES_KEYS,
        // The WebDAV file-sync settings for this Zotero account.
        "webdav",
        // Folder grants for this account's linked-file attachments.
        "linked_files",
        "sort_index_sweep",
        "refused_writes",
        "pdf_attachment_choice",
    )

    // The `zotero_auth` preferences hold the account list and active id, encrypted per-account
    // API keys and WebDAV passwords, and plaintext usernames.
    private var prefs: SharedPreferences? = null

    private val activeIdState = singletonStateOf<String?>(null)

    var activeId: String? get() = activeIdState.value; private set(v) { activeIdState.value = v }

    /** The user-id-scoped preferences name for a base per-account prefs file, e.g. `sync_catalog.<userId>`. */
    fun prefsName(base: String, userId: String): String = "$base.$userId"

    /** The per-account notes-keys preferences for [userId]. */
    fun notesKeys(context: Context, userId: String): SharedPreferences =
        context.getSharedPreferences(prefsName(NOTES_KEYS, userId), Context.MODE_PRIVATE)
    /** The library index DB for [userId], e.g. `library-index.<userId>.db`. */
    fun indexDbName(userId: String): String = "library-index.$userId.db"

    /** The passage-similarity vector DB for [userId], e.g. `passage-vectors.<userId>.db`. */
    fun passageDbName(userId: String): String = "passage-vectors.$userId.db"

    private val accountsState = singletonStateOf(emptyList<ZoteroAccount>()); var accounts: List<ZoteroAccount>
        get() = accountsState.value
        private set(v) { accountsState.value = v }

    /** The active account's id, or [ANONYMOUS] before any sign-in. */
    val activeIdOrAnonymous: String get() = activeId ?: ANONYMOUS

    /** The active account, if any. */
    val active: ZoteroAccount? get() = accounts.find { it.id == activeId }

    fun init(context: Context) {
        // Only the first call takes effect, and every later call is a no-op. Before init, prefs is
        // null, so reads return null or empty and writes are silently skipped.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        reload()
    }

    // --- per-account storage -------------------------------------------------------

    /** `accounts/<userId>/` under app-private storage (files + per-account state). */
    fun accountDir(context: Context, userId: String): File = File(context.filesDir, "accounts/$userId")

    /** The downloaded-files directory for [userId]. */
    fun filesDir(context: Context, userId: String): File = File(accountDir(context, userId), "files")

    /** The per-account local file catalog directory. */
    fun catalogDir(context: Context, userId: String): File = File(accountDir(context, userId), "catalog")

    // --- tokens --------------------------------------------------------------------

    fun tokens(userId: String): ZoteroCredentials? {
        val p = prefs ?: return null
        val encrypted = p.getString("apiKey.$userId", null) ?: return null
        // A key that fails to decrypt is treated the same as a missing one, returning null.
        val apiKey = SecureStore.decrypt(encrypted) ?: return null
        // A blank stored username falls back to the account's display name, and then to the user
        // id itself.
        val username = p.getString("username.$userId", null)?.takeIf { it.isNotBlank() }
            ?: accounts.firstOrNull { it.id == userId }?.displayName ?: userId
        return ZoteroCredentials(apiKey, userId, username)
    }

    fun setTokens(userId: String, credentials: ZoteroCredentials?) {
        val p = prefs ?: return
        p.edit().apply {
            if (credentials == null) {
                remove("apiKey.$userId")
                remove("username.$userId")
            } else {
                putString("apiKey.$userId", SecureStore.encrypt(credentials.apiKey))
                putString("username.$userId", credentials.username)
            }
        }.apply()
    }

    /** The account's optional WebDAV password. */
    fun webDavPassword(userId: String): String? {
        val encrypted = prefs?.getString(webDavPasswordKey(userId), null) ?: return null
        return SecureStore.decrypt(encrypted)?.takeIf { it.isNotEmpty() }
    }

    /** Store or clear an account's WebDAV password in encrypted shared preferences. */
    fun setWebDavPassword(userId: String, password: String?) {
        val p = prefs ?: return
        p.edit().apply {
            // An empty password is removed rather than stored, which matches webDavPassword
            // treating an empty decryption as absent.
            if (password.isNullOrEmpty()) remove(webDavPasswordKey(userId))
            else putString(webDavPasswordKey(userId), SecureStore.encrypt(password))
        }.apply()
    }

    private fun webDavPasswordKey(userId: String) = "webdav.password.$userId"

    // --- list mutations ------------------------------------------------------------

    /** Add or refresh [credentials] in the list (tokens stored too) and make it the active account. */
    fun upsert(credentials: ZoteroCredentials) {
        val id = credentials.userId
        setTokens(id, credentials)
        val now = System.currentTimeMillis()
        val existing = accounts.find { it.id == id }
        val updated = if (existing != null) {
            // A blank username keeps the stored display name, and for a new account it becomes
            // "Zotero".
            existing.copy(displayName = credentials.username.ifBlank { existing.displayName },
                lastUsedAt = now)
        } else {
            ZoteroAccount(id, credentials.username.ifBlank { "Zotero" }, now, now)
        }
        // The old entry for this id is replaced rather than duplicated, so each id appears at most
        // once in the list.
        val list = accounts.filterNot { it.id == id } + updated
        persist(list, activeId = id)
        // This reports ADDED only for a new id. accounts has already been reloaded by persist, so
        // the count includes the new account.
        if (existing == null) Analytics.accountChanged(Analytics.AccountAction.ADDED, accounts.size)
    }

    /** Refresh a stored account's display name. */
    fun updateProfile(userId: String, displayName: String) {
        val existing = accounts.find { it.id == userId } ?: return
        // A blank name or an unchanged name is ignored, so there is no needless write or reload.
        if (displayName.isBlank() || displayName == existing.displayName) return
        prefs?.edit()?.putString("username.$userId", displayName)?.apply()
        val list = accounts.map { if (it.id == userId) it.copy(displayName = displayName) else it }
        persist(list, activeId)
    }

    /** Mark [userId] as the active account and bump its last-used time. */
    fun switchTo(userId: String): Boolean {
        // Switching is refused when there is no record or when the stored key is missing or cannot
        // be decrypted. In that case nothing is persisted.
        if (accounts.none { it.id == userId } || tokens(userId) == null) return false
        val now = System.currentTimeMillis()
        val previous = activeId
        persist(
            accounts.map { if (it.id == userId) it.copy(lastUsedAt = now) else it },
            activeId = userId,
        )
        // Re-selecting the already active account still bumps lastUsedAt, but it is not reported
        // as a switch.
        if (userId != previous) {
            Analytics.accountChanged(Analytics.AccountAction.SWITCHED, accounts.size)
        }
        return true
    }

    /**
     * Remove [userId]'s credentials and account record; its local data is deleted too when
     * [deleteData] is true. When it is the active account, the active pointer moves to the
     * most-recently used remaining account, else to none. Returns the next active id.
     */
    fun signOut(context: Context, userId: String, deleteData: Boolean): String? {
        Analytics.authSignedOut()
        DiagnosticLog.record("auth", "signed out · deleteData=$deleteData")
        // Credentials and WebDAV secrets are cleared before the account record is removed, so they
        // go even when deleteData is false.
        setTokens(userId, null)
        setWebDavPassword(userId, null)
        WebDavAccounts.forget(userId)
        val remaining = accounts.filterNot { it.id == userId }
        val wasActive = activeId == userId
        // The next active account is chosen by the largest lastUsedAt among those remaining. If
        // the signed-out account was not active, the current active id stays as it is. An empty
        // remaining list gives null.
        val nextActive = if (wasActive) remaining.maxByOrNull { it.lastUsedAt }?.id else activeId
        persist(remaining, activeId = nextActive)
        Analytics.accountChanged(Analytics.AccountAction.REMOVED, remaining.size)
        // The application context is passed on because deletion touches app-wide storage, not
        // anything tied to the caller's lifetime.
        if (deleteData) deleteAccountData(context.applicationContext, userId)
        return nextActive
    }

    // --- persistence ---------------------------------------------------------------

    private fun deleteAccountData(app: Context, userId: String) {
        // The file ids must be read before accountDir is deleted below, because the catalog lives
        // inside it. If reading fails, nothing is forgotten in AppPrefs, but deletion still goes
        // ahead.
        val fileIds = runCatching { SyncCatalog(app, userId).entries().map { it.fileId } }
            .getOrDefault(emptyList())
        // Forget this account's documents in the app-wide preferences.
        AppPrefs.forgetDocuments(fileIds)
        // Release this account's linked-file grants before its catalog is removed with the rest
        // of the per-account state below.
        LinkedFiles.releaseGrants(app, userId)
        accountDir(app, userId).deleteRecursively()
        // Cached OCR text for this account's files (not under accountDir, so remove it too).
        OcrStore.accountDirectory(app, userId).deleteRecursively()
        for (base in PER_ACCOUNT_PREFS) {
            val name = prefsName(base, userId)
            // The prefs are cleared and committed synchronously before the file is deleted, so a
            // cached SharedPreferences instance cannot write stale values back later.
            app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
            // Remove the now-empty derived per-account preference file itself.
            app.deleteSharedPreferences(name)
            // The XML file is also deleted by path, in case deleteSharedPreferences left it
            // behind.
            File(app.dataDir, "shared_prefs/$name.xml").delete()
        }
        // Delete the per-account index and passage-vector DBs.
        app.deleteDatabase(indexDbName(userId))
        // SimilarPassages is told to forget this account before its vector DB file is removed.
        SimilarPassages.forget(userId)
        app.deleteDatabase(passageDbName(userId))
    }

    private fun persist(list: List<ZoteroAccount>, activeId: String?) {
        val array = JSONArray(list.map { account ->
            JSONObject()
                .put("id", account.id)
                .put("displayName", account.displayName)
                .put("addedAt", account.addedAt)
                .put("lastUsedAt", account.lastUsedAt)
        })
        prefs?.edit()
            ?.putString(KEY_ACCOUNTS, array.toString())
            ?.apply { if (activeId == null) remove(KEY_ACTIVE) else putString(KEY_ACTIVE, activeId) }
            ?.apply()
        // Re-reading after every write keeps the in-memory accounts and activeId exactly in the
        // stored, sorted form rather than in the caller's list order.
        reload()
    }

    internal fun reload() {
        val p = prefs ?: return
        val array = runCatching { JSONArray(p.getString(KEY_ACCOUNTS, "[]")) }
            .getOrDefault(JSONArray())
        // Entries that fail to parse, such as one missing "id", are dropped one by one instead of
        // discarding the whole list. The result is sorted newest-first by lastUsedAt, so
        // accounts[0] is the most recently used account.
        accounts = (0 until array.length()).mapNotNull { index ->
            runCatching {
                val o = array.getJSONObject(index)
                ZoteroAccount(
                    id = o.getString("id"),
                    displayName = o.optString("displayName").ifBlank { "Zotero" },
                    addedAt = o.optLong("addedAt"),
                    lastUsedAt = o.optLong("lastUsedAt"),
                )
            }.getOrNull()
        }.sortedByDescending { it.lastUsedAt }
        val stored = p.getString(KEY_ACTIVE, null)
        // A stored active id is honoured only while a matching account record exists, so a
        // dangling pointer reads back as null and activeIdOrAnonymous falls back to ANONYMOUS.
        activeId = stored?.takeIf { accounts.any { a -> a.id == it } }
    }
}

package com.bradania.mendeley.mendeley

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.similar.SimilarPassages
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registry of signed-in Mendeley profiles plus the active one.
 *
 * Everything here is **per-account**, keyed by the Mendeley profile id:
 *  - each account's Mendeley tokens and WebDAV password are stored encrypted under id-suffixed keys;
 *  - locally-stored files live under `filesDir/accounts/<id>/files` and the catalogue under
 *    `…/catalog/`;
 *  - SQLite caches (library index, passage vectors) and SharedPreferences are suffixed with the id.
 *
 * The legacy single-account prefs are migrated into this registry on first [init]. The active id and
 * the account list are Compose-observable.
 */
object AccountStore {

    private const val PREFS = "mendeley_auth"
    private const val KEY_ACCOUNTS = "accounts"
    private const val KEY_ACTIVE = "activeAccountId"

    /** Base names of the SharedPreferences files that are kept per account. */
    val PER_ACCOUNT_PREFS = listOf(
        "sync_catalog", "reading_state", "open_documents", "ink_sync_state", "pending_add", "webdav"
    )

    /** The active profile id, or null when signed out. Observable — drives account-scoped UI. */
    var activeId: String? by mutableStateOf(null)
        private set

    /** Signed-in accounts, most-recently-used first. Observable — drives the accounts UI. */
    var accounts: List<MendeleyAccount> by mutableStateOf(emptyList())
        private set

    /** Namespace used for persisted state when no account is active. */
    const val ANONYMOUS = "anonymous"

    /** The namespace for the *current* account's persisted state — real profile id when signed in,
     *  [ANONYMOUS] otherwise. */
    val activeIdOrAnonymous: String get() = activeId ?: ANONYMOUS

    val active: MendeleyAccount? get() = accounts.firstOrNull { it.id == activeId }

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        if (prefs != null) return
        val app = context.applicationContext
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        migrateLegacy(app)
        reload()
    }

    internal fun resetForTests() {
        prefs = null
        accounts = emptyList()
        activeId = null
    }

    /** Per-account SharedPreferences name for a given profile. */
    fun prefsName(base: String, profileId: String): String = "$base.$profileId"

    fun indexDbName(profileId: String): String = "library-index.$profileId.db"

    fun passageDbName(profileId: String): String = "passage-vectors.$profileId.db"

    fun accountDir(context: Context, profileId: String): File =
        File(context.filesDir, "accounts/$profileId")

    fun filesDir(context: Context, profileId: String): File =
        File(accountDir(context, profileId), "files")

    fun catalogDir(context: Context, profileId: String): File =
        File(accountDir(context, profileId), "catalog")

    // ---- Per-account Mendeley tokens ------------------------------------------------------

    /** The account's Mendeley tokens, or null when this account isn't signed in to Mendeley. */
    fun tokens(profileId: String): MendeleyTokens? {
        // Returns null when init hasn't run yet, so callers see an uninitialised store the same as
        // a signed-out account.
        val p = prefs ?: return null
        val encAccess = p.getString("access.$profileId", null) ?: return null
        val access = SecureStore.decrypt(encAccess) ?: return null
        // Both tokens must be stored and decrypt; if either is missing or fails to decrypt, the
        // account counts as not signed in, not half signed in.
        val refresh = SecureStore.decrypt(p.getString("refresh.$profileId", null) ?: return null)
            ?: return null
        // A missing expiry reads as 0, so a token stored without one looks already expired.
        return MendeleyTokens(access, refresh, p.getLong("expiresAt.$profileId", 0L))
    }

    fun setTokens(profileId: String, tokens: MendeleyTokens?) {
        val p = prefs ?: return
        p.edit().apply {
            if (tokens == null) {
                remove("access.$profileId"); remove("refresh.$profileId"); remove("expiresAt.$profileId")
            } else {
                putString("access.$profileId", SecureStore.encrypt(tokens.accessToken))
                putString("refresh.$profileId", SecureStore.encrypt(tokens.refreshToken))
                putLong("expiresAt.$profileId", tokens.expiresAtMillis)
            }
        }.apply()
    }

    // ---- Per-account WebDAV password ------------------------------------------------------

    fun webDavPassword(profileId: String): String? =
        SecureStore.decrypt(prefs?.getString(webDavPasswordKey(profileId), null) ?: return null)

    fun setWebDavPassword(profileId: String, password: String?) {
        prefs?.edit()?.apply {
            if (password == null) remove(webDavPasswordKey(profileId))
            else putString(webDavPasswordKey(profileId), SecureStore.encrypt(password))
        }?.apply()
    }

    fun webDavPasswordKey(profileId: String) = "webdav.password.$profileId"

    // ---- Registry mutations ---------------------------------------------------------------

    /** Register a signed-in profile (adding it or refreshing an existing one), store its tokens and
     *  make it the active account. */
    fun upsert(id: String, displayName: String, email: String?, tokens: MendeleyTokens) {
        setTokens(id, tokens)
        val now = System.currentTimeMillis()
        val existing = accounts.firstOrNull { it.id == id }
        val updated = existing?.copy(
            displayName = displayName.ifBlank { existing.displayName },
            email = email ?: existing.email,
            lastUsedAt = now,
        ) ?: MendeleyAccount(id, displayName.ifBlank { "Mendeley" }, email, now, now)
        // The existing entry is dropped before the updated one is appended, so an id appears at
        // most once. The list order here doesn't matter because reload re-sorts by lastUsedAt.
        persist((accounts.filterNot { it.id == id } + updated), active = id)
        if (existing == null) {
            // Only a new account counts as ADDED. The size is read after persist has reloaded, so
            // it includes the new account.
            Analytics.accountChanged(Analytics.AccountAction.ADDED, accounts.size)
        }
    }

    fun updateProfile(id: String, displayName: String, email: String?) {
        if (accounts.none { it.id == id }) return
        persist(accounts.map {
            if (it.id == id) it.copy(displayName = displayName.ifBlank { it.displayName }, email = email ?: it.email)
            else it
        }, active = activeId)
    }

    /** Make [id] the active account (touching its recency). No-op if it isn't registered/signed-in. */
    fun switchTo(id: String): Boolean {
        // An account that is listed but has no usable tokens can't become active. This keeps
        // switching away from profiles whose tokens were cleared or fail to decrypt.
        if (accounts.none { it.id == id } || tokens(id) == null) return false
        val now = System.currentTimeMillis()
        val changed = id != activeId
        persist(accounts.map { if (it.id == id) it.copy(lastUsedAt = now) else it }, active = id)
        if (changed) Analytics.accountChanged(Analytics.AccountAction.SWITCHED, accounts.size)
        return true
    }

    /** Sign out of one account. If [deleteData], its caches/files/prefs are purged too. Returns the
     *  new active id (most-recent remaining), or null if none remain. */
    fun signOut(context: Context, id: String, deleteData: Boolean): String? {
        Analytics.authSignedOut()
        setTokens(id, null)
        setWebDavPassword(id, null)
        val remaining = accounts.filterNot { it.id == id }
        // A new active id is chosen only when the signed-out account was the active one. It falls
        // back to the most recently used account left, or null when none remain.
        val newActive = if (activeId == id) remaining.maxByOrNull { it.lastUsedAt }?.id else activeId
        persist(remaining, active = newActive)
        Analytics.accountChanged(Analytics.AccountAction.REMOVED, remaining.size)
        if (deleteData) deleteAccountData(context.applicationContext, id)
        return newActive
    }

    private fun deleteAccountData(app: Context, id: String) {
        accountDir(app, id).deleteRecursively()
        for (base in PER_ACCOUNT_PREFS) {
            val name = prefsName(base, id)
            // Each per-account prefs file is cleared and committed first, then deleted through the
            // API, then its XML is removed by path. After all three steps, neither an in-memory
            // cached instance nor a file left on disk can bring the old values back.
            app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
            app.deleteSharedPreferences(name)
            File(app.dataDir, "shared_prefs/$name.xml").delete()
        }
        // Two SQLite caches: the library index and the passage-vector index.
        app.deleteDatabase(indexDbName(id))
        // The passage index for this profile is forgotten before its database file is deleted.
        SimilarPassages.forget(id)
        app.deleteDatabase(passageDbName(id))
    }

    private fun persist(list: List<MendeleyAccount>, active: String?) {
        val arr = JSONArray(list.map {
            JSONObject().put("id", it.id).put("displayName", it.displayName)
                .putOpt("email", it.email).put("addedAt", it.addedAt).put("lastUsedAt", it.lastUsedAt)
        })
        prefs?.edit()?.apply {
            putString(KEY_ACCOUNTS, arr.toString())
            if (active == null) remove(KEY_ACTIVE) else putString(KEY_ACTIVE, active)
        }?.apply()
        // The observable state is rebuilt from what was just written, not set directly, so it
        // always matches what reload would produce at start-up, including the sort and the
        // active-id check.
        reload()
    }

    private fun reload() {
        val raw = prefs ?: return
        // Unparseable JSON reads as no accounts, and a single malformed entry is dropped instead
        // of failing the whole load.
        val arr = runCatching { JSONArray(raw.getString(KEY_ACCOUNTS, "[]")) }.getOrDefault(JSONArray())
        val list = (0 until arr.length()).mapNotNull { i ->
            runCatching {
                val o = arr.getJSONObject(i)
                MendeleyAccount(
                    id = o.getString("id"),
                    displayName = o.optString("displayName", "Mendeley"),
                    email = o.optString("email").ifEmpty { null },
                    addedAt = o.optLong("addedAt"),
                    lastUsedAt = o.optLong("lastUsedAt"),
                )
            }.getOrNull()
        }
        accounts = list.sortedByDescending { it.lastUsedAt }
        // A stored active id that no longer matches a registered account reads as signed out
        // (null).
        activeId = raw.getString(KEY_ACTIVE, null)?.takeIf { id -> accounts.any { it.id == id } }
    }

    /** Move the single-account state into the registry as one account, preserving its data. */
    private fun migrateLegacy(app: Context) {
        val p = prefs ?: return
        val profileId = p.getString("profileId", null)
        val encAccess = p.getString("access", null)
        val encRefresh = p.getString("refresh", null)
        // Migration runs only when the legacy id and both encrypted tokens are present. If the
        // tokens don't decrypt, the account is still registered, but without tokens, so switchTo
        // will refuse it.
        if (profileId != null && encAccess != null && encRefresh != null) {
            val access = SecureStore.decrypt(encAccess)
            val refresh = SecureStore.decrypt(encRefresh)
            if (access != null && refresh != null) {
                setTokens(profileId, MendeleyTokens(access, refresh, p.getLong("expiresAt", 0L)))
            }
            val now = System.currentTimeMillis()
            val arr = JSONArray().put(
                JSONObject().put("id", profileId).put("displayName", "Mendeley")
                    .put("addedAt", now).put("lastUsedAt", now),
            )
            // This writes the registry list directly and replaces any existing list with the
            // single legacy account.
            p.edit().putString(KEY_ACCOUNTS, arr.toString()).putString(KEY_ACTIVE, profileId).apply()
            // Copy each legacy per-account store to the profile-suffixed name, then drop the old.
            for (base in PER_ACCOUNT_PREFS) {
                val old = app.getSharedPreferences(base, Context.MODE_PRIVATE)
                // Empty legacy stores are skipped, so an empty suffixed file isn't created for
                // them.
                if (old.all.isEmpty()) continue
                val dst = app.getSharedPreferences(prefsName(base, profileId), Context.MODE_PRIVATE).edit()
                // Only the value types SharedPreferences can hold are copied. Any other type is
                // skipped silently.
                for ((k, v) in old.all) when (v) {
                    is String -> dst.putString(k, v)
                    is Int -> dst.putInt(k, v)
                    is Long -> dst.putLong(k, v)
                    is Boolean -> dst.putBoolean(k, v)
                    is Float -> dst.putFloat(k, v)
                    is Set<*> -> @Suppress("UNCHECKED_CAST") dst.putStringSet(k, v as Set<String>)
                }
                dst.apply()
                // The legacy store is cleared only after its values have been queued into the
                // suffixed store.
                old.edit().clear().apply()
            }
            // The unsuffixed library index is deleted instead of renamed, so the per-profile index
            // starts empty.
            app.deleteDatabase("library-index.db")
        }
        // Legacy keys are removed whenever any remain, even when migration was skipped because
        // data was incomplete. This stops a partial legacy state from being checked again on every
        // start.
        if (p.contains("access") || p.contains("profileId")) {
            p.edit().remove("access").remove("refresh").remove("expiresAt").remove("profileId").apply()
        }
    }
}

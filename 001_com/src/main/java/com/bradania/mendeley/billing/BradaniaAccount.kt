package com.bradania.mendeley.billing

import android.content.Context
import android.content.SharedPreferences
import com.bradania.zotero.ui.singletonStateOf

/**
 * The signed-in Bradania account: carries the [Session] and persists it
 * across process death.
 */
object BradaniaAccount {

    /** One signed-in account. */
    class Session(val userId: String, val token: String, val email: String)

    const val PREFS = "account.bradania"
    private const val KEY_USER = "userId"
    private const val KEY_TOKEN = "token"
    private const val KEY_EMAIL = "email"

    private var prefs: SharedPreferences? = null
    private val sessionState = singletonStateOf<Session?>(null)
    val session: Session? get() = sessionState.value

    val userId: String? get() = session?.userId

    /** Restore a persisted session; none unless both user id and token are
     *  non-empty. */
    fun init(context: Context) {
        // The application context is used so the held prefs do not keep an activity alive; adopt
        // and clear do nothing to storage until this has run.
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { prefs = it }
        val token = p.getString(KEY_TOKEN, null)
        val userId = p.getString(KEY_USER, null)
        // A stored id without a token, or the reverse, restores no session; a missing email
        // becomes an empty string rather than blocking it.
        sessionState.value = if (!userId.isNullOrEmpty() && !token.isNullOrEmpty()) {
            Session(userId, token, p.getString(KEY_EMAIL, null).orEmpty())
        } else null
    }

    /** Persist and hold a freshly signed-in [next]. */
    fun adopt(next: Session) {
        // Before init, prefs is null and the session is only held in memory, so it is lost on
        // process death.
        prefs?.edit()
            ?.putString(KEY_USER, next.userId)
            ?.putString(KEY_TOKEN, next.token)
            ?.putString(KEY_EMAIL, next.email)
            // Synchronous write, not `apply()`.
            ?.commit()
        // The in-memory session is updated after the write returns, whether or not commit
        // succeeded.
        sessionState.value = next
    }

    /** Wipe the stored and held session (sign-out). */
    fun clear() {
        // Clears the whole account file, not only the three keys.
        prefs?.edit()?.clear()?.commit()
        sessionState.value = null
    }
}

package com.bradania.zotero.billing

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.bradania.zotero.ui.singletonStateOf

/**
 * The Bradania account identity.
 */
object BradaniaAccount {
    class Session(val userId: String, val token: String, val email: String)

    var session by singletonStateOf<Session?>(null)
        private set
    val userId: String? get() = session?.userId

    const val PREFS = "account.bradania"
    private const val KEY_USER = "userId"
    private const val KEY_TOKEN = "token"
    private const val KEY_EMAIL = "email"
    private var prefs: SharedPreferences? = null

    /** Loads the stored session, if both user id and token are present. */
    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        val user = p.getString(KEY_USER, null)
        val token = p.getString(KEY_TOKEN, null)
        // An empty string counts as absent, so a half-stored session never loads; a missing email
        // becomes an empty string.
        session = if (user.isNullOrEmpty() || token.isNullOrEmpty()) null
        else Session(
            userId = user,
            token = token,
            email = p.getString(KEY_EMAIL, null) ?: "",
        )
    }

    /** Adopt a fresh session and persist it for the next launch; the write is committed synchronously. */
    fun adopt(next: Session) {
        // Before init, prefs is null, so the session is adopted in memory only and lost at the
        // next launch.
        prefs?.edit()?.putString(KEY_USER, next.userId)?.putString(KEY_TOKEN, next.token)
            ?.putString(KEY_EMAIL, next.email)?.commit()
        session = next
    }

    /** Forget the session and wipe the stored credentials. */
    fun clear() {
        // Clears the whole preferences file, not just the three keys.
        prefs?.edit()?.clear()?.commit()
        session = null
    }
}

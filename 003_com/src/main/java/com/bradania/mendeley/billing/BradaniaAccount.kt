package com.bradania.mendeley.billing

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The signed-in account session. Observable so gates recompose the instant a
 * session is adopted. Backed by its own durable prefs file.
 */
object BradaniaAccount {

    const val PREFS = "account.bradania"
    private const val KEY_USER = "userId"
    private const val KEY_TOKEN = "token"
    private const val KEY_EMAIL = "email"

    class Session(val userId: String, val token: String, val email: String)

    var session: Session? by mutableStateOf(null)
        private set

    private var prefs: SharedPreferences? = null

    /** User id of the current session, or null. */
    val userId: String?
        get() = session?.userId

    /** Hydrate the observable session from durable prefs. */
    fun init(context: Context) {
        // Uses the application context so holding prefs in this object does not keep an Activity
        // alive.
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        val uid = p.getString(KEY_USER, null)
        val token = p.getString(KEY_TOKEN, null)
        // Both user id and token must be non-empty to restore a session; an id without a token, or
        // the reverse, starts signed out. A missing email becomes an empty string.
        session = if (!uid.isNullOrEmpty() && !token.isNullOrEmpty()) {
            Session(uid, token, p.getString(KEY_EMAIL, null).orEmpty())
        } else {
            null
        }
    }

    /**
     * Adopt a signed-in session: persist it synchronously and raise the
     * observable state so gates recompose to the signed-in posture.
     */
    fun adopt(next: Session) {
        // Before init, prefs is null and the session is held only in memory. commit writes
        // synchronously, so the stored session exists before gates recompose.
        prefs?.edit()
            ?.putString(KEY_USER, next.userId)
            ?.putString(KEY_TOKEN, next.token)
            ?.putString(KEY_EMAIL, next.email)
            ?.commit()
        session = next
    }

    /** The bearer token of [session]; a hosted session's token has no refresh, so it is used as held. */
    fun validToken(session: Session): String = session.token

    /** Clear the signed-in session. */
    fun clear() {
        // Clears the whole prefs file, not just the three session keys.
        prefs?.edit()?.clear()?.commit()
        session = null
    }
}

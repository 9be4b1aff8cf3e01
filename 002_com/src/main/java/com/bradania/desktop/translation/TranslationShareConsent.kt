package com.bradania.desktop.translation

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.zotero.AccountStore

/**
 * Per-account consent to store the reading translation in the account's
 * library. The answer is kept in shared preferences and asked for once, when
 * it is still undecided and the account has a library.
 *
 * After a write is refused because storage is full, writes rest for an hour.
 */
object TranslationShareConsent {
    private const val PREFS = "translation_share"
    private const val KEY = "bradania.readingTranslation.share.consent"

    /**
     * These hooks are internal vars so the store and account lookups can be replaced, for instance
     * in tests.
     */
    internal var store: () -> SharedPreferences =
        { DesktopPlatform.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    internal var activeAccount: () -> String? = { AccountStore.activeId }
    internal var hasLibrary: (String) -> Boolean = { AccountStore.tokens(it) != null }

    fun key(account: String) = "$KEY.$account"

    private var revision by singletonStateOf(0)
    fun of(account: String?): Boolean? {
        // Reading revision registers it as observed state, so a set() bumping it makes readers of
        // of() and current recompose even though the value lives in shared preferences.
        revision
        if (account.isNullOrBlank()) return null
        val p = store()
        val k = key(account)
        // A missing key means undecided and yields null; the false default is never returned for a
        // stored answer.
        return if (p.contains(k)) p.getBoolean(k, false) else null
    }

    fun set(account: String?, value: Boolean?) {
        if (account.isNullOrBlank()) return
        store().edit().apply {
            // Passing null removes the key, returning the account to undecided so it is asked
            // again.
            if (value == null) remove(key(account)) else putBoolean(key(account), value)
        }.apply()
        // Consenting again lifts any storage-full rest at once, so writes resume without waiting
        // out the hour.
        if (value == true) storageFullSince = null
        revision += 1
    }

    val current: Boolean?
        get() = of(activeAccount())

    fun update(value: Boolean) = set(activeAccount(), value)

    /** Writes are allowed only when the active account has consented. */
    val allowsWrites: Boolean
        get() = current == true

    /** True when consent is still undecided and the account has a library. */
    fun asksFirstTime(consent: Boolean?, hasLibrary: Boolean): Boolean =
        consent == null && hasLibrary

    var asking by singletonStateOf(false)
        private set

    /**
     * Starts asking for consent when it is still undecided for the active account.
     */
    fun askIfNeeded(): Boolean {
        val account = activeAccount()
        // A null active account counts as having no library, so nobody is asked without an
        // account.
        if (!asksFirstTime(of(account), account != null && hasLibrary(account))) return false
        asking = true
        return true
    }

    fun answer(save: Boolean) {
        asking = false
        update(save)
    }

    // -- Storage-full rest ---------------------------------------------------

    /** Time of the last storage-full refusal; writes rest for an hour afterwards. */
    var storageFullSince by singletonStateOf<Long?>(null)
        private set

    fun noteStorageFull(now: Long = System.currentTimeMillis()) {
        storageFullSince = now
    }

    // A successful save clears the rest immediately.
    fun noteSaved() {
        if (storageFullSince != null) storageFullSince = null
    }

    fun resting(now: Long = System.currentTimeMillis()): Boolean {
        val since = storageFullSince ?: return false
        // Example: a refusal noted at 0 rests through 3,599,999 ms and stops resting at 3,600,000.
        return now - since < REST_AFTER_FULL_MS
    }

    const val REST_AFTER_FULL_MS = 60L * 60L * 1000L // an hour
}

package com.bradania.desktop.ui

import com.bradania.zotero.zotero.AccountStore

/**
 * Whether to offer sharing at all: only when an account is active and has
 * stored tokens.
 */
object TranslationShareSettings {
    fun shown(): Boolean {
        // No active account, or no stored tokens for it, hides sharing.
        val key = AccountStore.activeId ?: return false
        return AccountStore.tokens(key) != null
    }
}

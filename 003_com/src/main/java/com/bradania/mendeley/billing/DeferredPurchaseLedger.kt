package com.bradania.mendeley.billing

import android.content.SharedPreferences

/**
 * Records purchase entries that landed as "deferred" so they can be resolved later.
 *
 * Storage is one `Set<String>` behind an injectable [load]/[save] pair; the secondary
 * constructor backs it with a `SharedPreferences` string set under one key. All access is
 * synchronized so note/claim from different threads don't lose updates.
 */
class DeferredPurchaseLedger(
    private val load: () -> Set<String>,
    private val save: (Set<String>) -> Unit,
) {
    /** Production wiring — backs [load]/[save] with a real `SharedPreferences` string set. */
    constructor(prefs: SharedPreferences, key: String = KEY) : this(
        load = { prefs.getStringSet(key, null) ?: emptySet() },
        save = { set -> prefs.edit().putStringSet(key, set).apply() },
    )

    /** Record one deferred entry. */
    @Synchronized fun note(entry: String) {
        // A set ignores duplicates, so noting an entry that is already recorded leaves storage
        // unchanged but still saves.
        save(load() + entry)
    }

    /** Remove [entry] if it was recorded; returns whether it was present. */
    @Synchronized fun claim(entry: String): Boolean {
        // Read, test and write stay in one synchronized call so two claims on the same entry
        // cannot both return true.
        val pending = load()
        if (entry !in pending) return false
        // Saves a new set rather than mutating the loaded one, which may be the stored instance.
        save(pending - entry)
        return true
    }

    /** Snapshot of the currently recorded entries. */
    @Synchronized fun entries(): Set<String> = load().toSet()

    companion object {
        const val KEY = "purchase.deferredPending"
    }
}

/*
 * Adapts HintStore to AppPrefs: the seen-set and the opt-out flag are read from AppPrefs on each
 * access and written through its update methods. HintCenter.start builds HintRules over this
 * object.
 */
package com.bradania.desktop.ui.help

import com.bradania.mendeley.help.HintStore
import com.bradania.zotero.ui.AppPrefs

/** Persists the hint coach-marks' seen-set and global opt-out into the shared settings store. */
object PrefsHintStore : HintStore {
    override val seen: Set<String> get() = AppPrefs.hintsSeen

    override fun markSeen(key: String) {
        // Writes only when the key is new, so repeated marks of an already seen hint never rewrite
        // the stored set.
        if (key !in AppPrefs.hintsSeen) AppPrefs.updateHintsSeen(AppPrefs.hintsSeen + key)
    }

    /**
     * Empties the seen-set so every hint can show again, while the opt-out flag stays as it was.
     */
    override fun clearSeen() = AppPrefs.updateHintsSeen(emptySet())

    override var disabled: Boolean
        get() = AppPrefs.hintsDisabled
        set(value) = AppPrefs.updateHintsDisabled(value)
}

package com.bradania.desktop.reading

import androidx.compose.runtime.DisposableEffectResult
import com.bradania.zotero.reading.habit.ReadingHabitStore

/**
 * Eltávolítja a figyelőt a store-ból, amikor a hatás megszűnik.
 */
private class ReadingListenerDisposer(
    private val store: ReadingHabitStore,
    private val listener: (String) -> Unit,
) : DisposableEffectResult {
    /**
     * Removes this exact listener instance, so the same lambda reference must be the one added.
     */
    override fun dispose() { store.listeners -= listener }
}
